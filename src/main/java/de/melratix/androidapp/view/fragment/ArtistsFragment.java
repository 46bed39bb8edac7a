/*
 * Lists artists in a ListView whose adapter is a TriStateMergeAdapter. It combines an optional
 * header fragment's view, state views (empty, loading, error, importing) and an EntityAdapter of
 * artists. The mode taken from the "ModeParam" argument picks the empty layout and the loader that
 * onCreateLoader builds. Loader results move the merge adapter from loading to loaded or error.
 * onStart rebuilds both adapters and registers the artist adapter on the bus, and onStop
 * unregisters it, so onResume and the loader callbacks use the adapters from the latest onStart.
 * An ImportFinishedEvent restarts the loader, and taps and long presses act only while the static
 * isShowingLogin flag is false.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import caching.CachedTrackData;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.MyArtistsLoader;
import de.melratix.androidapp.view.loading.SimilarArtistLoader;
import de.melratix.androidapp.view.loading.TaggedArtistsLoader;
import de.melratix.androidapp.view.loading.UserArtistsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Artist;

import javax.inject.Inject;

import org.joda.time.Seconds;

import settings.UiSettings;

/**
 * Displays either a list of artists, artists liked by a user or many similar
 * artists to a single artist
 */
public class ArtistsFragment extends MelratixListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Artist>>, AdapterView.OnItemLongClickListener, MyMusicPageFragment {

    private EntityAdapter<Artist> listAdapter;
    /**
     * Read from the arguments in onCreate. It stays null when the fragment has no arguments.
     */
    private ArtistListMode mode;
    /**
     * Rebuilt in each onStart. onResume, onCreateLoader and onLoadFinished switch which of its
     * views is shown.
     */
    private TriStateMergeAdapter triStateMergeAdapter;

    @Inject MelratixApi api;
    @Inject CachedTrackData cachedTrackData;
    @Inject FavoritesManager favoritesManager;
    @Inject DefaultMyMusicManager musicManager;
    @Inject MyMusicManager myMusicManager;
    @Inject DownloadManager downloadManager;
    @Inject UiSettings uiSettings;

    /**
     * Chosen through the "ModeParam" argument. It decides the loader and, for Mine, the empty
     * layout and the import handling in onResume.
     */
    public enum ArtistListMode {
        Recommended,
        Mine,
        SimilarArtist,
        Fans,
        FavouriteArtists
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mode = (ArtistListMode) arguments.getSerializable("ModeParam");
            setCurrentProfile(arguments);
        }
        // The static flag is copied at creation and is shared by every instance of this fragment.
        isShowingLogin = SidebarActivity.isdeeplinkguest;
    }

    @Override
    protected String getAnalyticsName() {
        String name = this.getClass().getSimpleName();
        // For example, mode Mine gives "ArtistsFragment-Mine".
        return String.format("%s-%s", name, mode.toString());
    }

    /**
     * Adds the header fragment if one is given in the arguments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        // getArguments() must be non-null here, unlike in onCreate. The tag lookup keeps a second
        // header from being added when the child fragment manager already holds one, for example
        // after recreation.
        if (arguments.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
            String name = arguments.getString("HeaderParam");
            // The header class is named by the argument and receives the same bundle, so it sees
            // the same parameters as this list.
            Fragment headerFragment = Fragment.instantiate(getActivity(), name, arguments);
            // The header is added without a container view. onStart hands its view to the merge
            // adapter as the list header.
            getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
        }
    }

    /**
     * Loads the list of artists.
     */
    @Override
    public void onResume() {
        super.onResume();
        // In offline mode nothing is loaded, and the merge adapter keeps the state it was built
        // with.
        if (!uiSettings.isOfflineModeActive()) {
            musicManager.setUpdateIntervals(Seconds.seconds(1), Seconds.seconds(1));
            musicManager.startUpdateIfPeriodicUpdateNeeded();
            musicManager.getArtists();
            if (getArguments() != null && getArguments().getString("TitleParam") != null) {
                getActivity().setTitle(getArguments().getString("TitleParam"));
            }

            // While Mine is shown and an import runs, the importing view is shown and no loader
            // starts. importFinished restarts the loader once the import ends.
            if (mode == ArtistListMode.Mine && musicManager.isImporting()) {
                triStateMergeAdapter.setImporting();
            } else {
                triStateMergeAdapter.setLoading();
                // initLoader with id 0 reuses an existing loader and its last result if there is
                // one. Otherwise it calls onCreateLoader.
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }

    /**
     * Removes the Artists-Adapter from the Bus
     */
    @Override
    public void onStop() {
        // Balances the registration at the end of onStart, so the adapter gets no bus events while
        // stopped.
        bus.unregister(listAdapter);
        super.onStop();
    }

    /**
     * Builds the list adapter and adds it to the Bus
     */
    @Override
    public void onStart() {
        super.onStart();

        // Rows and state views are inflated with the light theme, whatever the activity's theme
        // is.
        LayoutInflater localInflater = ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light);

        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        Activity activity = getActivity();
        Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        // A header exists only if onActivityCreated added one from the "HeaderParam" argument.
        if (headerFragment != null) builder.header(headerFragment.getView());

        listView.setOnItemLongClickListener(this);

        // Only Mine gets the favourite-artists empty layout. Every other mode uses the generic
        // one.
        int layout = mode == ArtistListMode.Mine ? R.layout.fav_artists_empty : R.layout.empty;
        builder.emptyView(localInflater.inflate(layout, null))
                .loadingView(localInflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First)
                .errorView(localInflater.inflate(R.layout.error, null))
                .importingView(localInflater.inflate(R.layout.importing, null));

        listAdapter = new EntityAdapter.Builder<Artist>(activity, EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY, localInflater)
                .downloadManager(downloadManager)
                .cachedTrackData(cachedTrackData)
                .favoritesManager(favoritesManager)
                .build();
        listAdapter.setDividerVisible(false);
        builder.listAdapter(listAdapter);

        // A progress row is registered as the loading view for Stage.Second, while the full
        // loading layout above is registered for Stage.First.
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, localInflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second);

        triStateMergeAdapter = builder.build();
        setListAdapter(triStateMergeAdapter);
        // The adapter is registered only after it is built, so bus events reach the adapter of the
        // current start cycle.
        bus.register(listAdapter);
    }

    @Subscribe
    public void importFinished(final ImportFinishedEvent importFinishedEvent) {
        // restartLoader drops the previous loader and calls onCreateLoader again, which also
        // switches the view back to loading.
        getLoaderManager().restartLoader(0, null, this);
    }

    public static boolean isShowingLogin;

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
		// Nothing happens while isShowingLogin is set. Otherwise the artist opens with the profile
		// set in onCreate.
		if (!isShowingLogin)
            EntityViewLauncher.view(getMelratixBaseActivity(), listAdapter.getItem((int) id), currentProfile);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // show the entity dialog for the artist
		if (!isShowingLogin)
            EntityDialogFragment.newInstance(listAdapter.getItem((int) id)).show(getMelratixBaseActivity());
        // Returning true consumes the long press in every case, even when no dialog is shown.
        return true;
    }

    /**
     * Creates the Loader for the List of Artists.
     * Which List of Artists is loaded depends on the selected option.
     * loaderId and bundles are not used here!
     */
    @Override
    public Loader<TwoStageListLoaderResult<Artist>> onCreateLoader(int loaderId, Bundle args) {
        // Every new loader first puts the list into the loading state.
        triStateMergeAdapter.setLoading();
        if (mode == ArtistListMode.Recommended)
            return new TaggedArtistsLoader(getActivity(), "general", cachedTrackData);
        if (mode == ArtistListMode.Mine) {
            // A logged-in user's own page loads their artists. Any other profile loads that
            // profile's artists.
            if (currentProfile.isLoggedInUser)
                return new MyArtistsLoader(getActivity(), cachedTrackData);
            return new UserArtistsLoader(getActivity(), cachedTrackData, currentProfile);
        }
        if (mode == ArtistListMode.SimilarArtist) {
            // SimilarArtist requires an "ArtistParam" argument holding the Artist to compare with.
            Artist artist = (Artist) getArguments().getSerializable("ArtistParam");
            return new SimilarArtistLoader(getActivity(), artist, cachedTrackData);
        }
        // Any mode not handled above ends here with an exception.
        throw new IllegalArgumentException("Unknown mode: " + mode);
    }

    /**
     * Handles result of the List of Artists
     */
    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Artist>> objectLoader, TwoStageListLoaderResult<Artist> result) {
        // Sets the empty state first, then replaces it with error on an exception, or with the
        // loaded state for result.stage after the values are swapped in.
        triStateMergeAdapter.setEmpty();
        if (result.isException()) triStateMergeAdapter.setError();
        else {
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        }
    }
    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Artist>> objectLoader) { }



}
