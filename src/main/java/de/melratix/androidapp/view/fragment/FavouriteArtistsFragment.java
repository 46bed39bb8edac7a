/*
 * Shows a list of artists for an ArtistListMode inside a TriStateMergeAdapter that switches
 * between header, loading, error, empty, importing and list views. onStart builds the adapters and
 * registers the list adapter on the bus. onResume, only when offline mode is off, asks the music
 * manager for an update and starts loader 0, whose onCreateLoader picks a loader by mode.
 * onLoadFinished replaces the adapter's artists, a tap opens an artist and a long press opens its
 * dialog. Offline, onResume starts no loader.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import caching.CachedTrackData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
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

import main.Main;

import org.joda.time.Seconds;

import settings.UiSettings;

public class FavouriteArtistsFragment extends MelratixListFragment
        implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Artist>>, AdapterView.OnItemLongClickListener, MyMusicPageFragment {
    @Inject
    MelratixApi api;
    @Inject
    DownloadManager downloadManager;
    @Inject
    FavoritesManager favoritesManager;
    @Inject
    MyMusicManager myMusicManager;

    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    UiSettings uiSettings;

    /**
     * Taken only from the "ModeParam" argument; the Fans and FavouriteArtists modes make
     * onCreateLoader throw.
     */
    private ArtistListMode mode;
    /**
     * Rebuilt on every onStart; onResume and the loader callbacks use the current instances.
     */
    private EntityAdapter<Artist> listAdapter;
    private TriStateMergeAdapter triStateMergeAdapter;

    @Inject
    DefaultMyMusicManager musicManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
            mode = (ArtistListMode) args.getSerializable("ModeParam");
            // Unlike in the album list, there is no onInflate path, so without arguments mode
            // stays null.
            setCurrentProfile(args);
        }
    }

    @Override
    protected String getAnalyticsName() {
        String name = getClass().getSimpleName();
        // E.g. "FavouriteArtistsFragment-Mine".
        return String.format("%s-%s", name, mode.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();

        // Add the fragment named in the arguments as a header to the list.
        if (b.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
            // The header receives this same bundle, including "SelectedParam" 2; the tag check
            // stops a second header being added.
            b.putInt("SelectedParam", 2);
            Fragment headerFragment = Fragment.instantiate(getActivity(), b.getString("HeaderParam"), b);
            FragmentManager fm = getChildFragmentManager();
            // Added by tag with no container; onStart uses its view as the list header.
            fm.beginTransaction().add(headerFragment, "header").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!uiSettings.isOfflineModeActive()) {
            // Sets both update intervals to one second, starts an update if one is due, then asks
            // for the artists; the returned value is not used here.
            musicManager.setUpdateIntervals(Seconds.seconds(1), Seconds.seconds(1));
            musicManager.startUpdateIfPeriodicUpdateNeeded();
            musicManager.getArtists();

            // The title comes from "TitleParam" and is set only when online.
            if (getArguments() != null)
                if (getArguments().getString("TitleParam") != null)
                    getActivity().setTitle(getArguments().getString("TitleParam"));

            // During an import, the user's artist list shows the importing view instead of
            // starting the loader.
            if (mode == ArtistListMode.Mine && musicManager.isImporting()) {
                triStateMergeAdapter.setImporting();
            } else {
                triStateMergeAdapter.setLoading();
                // Loader 0 is created once and reused on later resumes.
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }

    @Override
    public void onStop() {
        // Takes this start's listAdapter off the bus before the next onStart builds and registers
        // a new one.
        bus.unregister(listAdapter);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());

        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);

        t.setScreenName("Favourite Artists");

        // Advertising-ID collection is switched on only when this flag equals 1.
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1)
            t.enableAdvertisingIdCollection(true);

        t.send(new HitBuilders.ScreenViewBuilder().build());

        final LayoutInflater layoutInflater = ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light);
        TriStateMergeAdapter.Builder adapterBuilder = TriStateMergeAdapter.builder();

        Activity activity = getActivity();

        // Add the header fragment, if one was attached
        FragmentManager fm = getChildFragmentManager();
        Fragment headerFragment = fm.findFragmentByTag("header");
        if (headerFragment != null) {
            adapterBuilder.header(headerFragment.getView());
        }

        // Long presses go to onItemLongClick in this class.
        listView.setOnItemLongClickListener(this);

        View errorView = layoutInflater.inflate(R.layout.fav_artists_error, null);

        // For another user's profile, the error text names that user.
        if (currentProfile.profileOfFan != null) {
            TextView tv = (TextView) errorView.findViewById(R.id.tv_bg_desc);
            tv.setText(currentProfile.profileOfFan.getFanUsername() + " has restricted access to this section");
        }
        adapterBuilder.errorView(errorView);
        // Full loading layout for Stage.First; the progress row below is used for Stage.Second.
        adapterBuilder.loadingView(layoutInflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);


        View emptyView = layoutInflater.inflate(R.layout.fav_artists_empty, null);


        TextView tv = (TextView) emptyView.findViewById(R.id.tv_bg_desc);
        if (currentProfile.profileOfFan != null) {
            tv.setText(currentProfile.profileOfFan.getFanUsername() + " favourite artists will be displayed here");
        } else {
            tv.setText("Your favourite artists will be displayed here");
        }
        adapterBuilder.emptyView(emptyView);

        adapterBuilder.importingView(
                layoutInflater.inflate(R.layout.importing, null)
        );

        // Unlike the album adapter, this one gets no myMusicManager or downloadDb.
        listAdapter = new EntityAdapter.Builder<Artist>(activity, EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY, layoutInflater)
                .downloadManager(downloadManager)
                .cachedTrackData(cachedTrackData)
                .favoritesManager(favoritesManager)
                .build();
        listAdapter.setDividerVisible(false);
        adapterBuilder.listAdapter(listAdapter);
        adapterBuilder.loadingView(
                ViewUtils.createProgressEntityRow(activity, layoutInflater, listView, R.string.loading),
                TwoStageLoaderResult.Stage.Second);

        triStateMergeAdapter = adapterBuilder.build();
        setListAdapter(triStateMergeAdapter);

        // No filter flags are saved or reapplied in this list, unlike the album list.
        bus.register(listAdapter);
    }

    @Subscribe
    public void importFinished(ImportFinishedEvent ev){
        // Rebuilds loader 0 through onCreateLoader so that newly imported artists are loaded.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Every clicked row is taken as an artist, looked up in listAdapter by its row id.
        EntityViewLauncher.view(getMelratixBaseActivity(), listAdapter.getItem((int)id), currentProfile);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Always returns true, so a long press never also counts as a click.
        EntityDialogFragment.newInstance(listAdapter.getItem((int)id)).show(getMelratixBaseActivity());
        return true;
    }

    @Override
    public Loader<TwoStageListLoaderResult<Artist>> onCreateLoader(int id, Bundle bundle) {
        // Also runs when importFinished restarts the loader, which does not go through onResume.
        triStateMergeAdapter.setLoading();

        Loader<TwoStageListLoaderResult<Artist>> result;

        if(mode == ArtistListMode.Recommended)
        {
            // Recommended artists are loaded for the fixed tag "general".
            result = new TaggedArtistsLoader(getActivity(), "general", cachedTrackData);
        }
        else if(mode == ArtistListMode.Mine){
            // For another user's profile, UserArtistsLoader loads their artists using
            // currentProfile.
            if (currentProfile.isLoggedInUser) {
                result = new MyArtistsLoader(getActivity(), cachedTrackData);
            }
            else {
                result = new UserArtistsLoader(getActivity(), cachedTrackData, currentProfile);
            }
        }
        else if (mode == ArtistListMode.SimilarArtist){
            Bundle b = getArguments();
            // The artist from "ArtistParam" is passed on without a null check.
            Artist artist = (Artist) b.getSerializable("ArtistParam");
            result = new SimilarArtistLoader(getActivity(), artist, cachedTrackData);
        }
        else
            throw new IllegalArgumentException("Unknown mode: " + mode);

        return result;
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Artist>> objectLoader, TwoStageListLoaderResult<Artist> result) {
        // Sets empty first, then error or loaded, so the final state follows the result.
        triStateMergeAdapter.setEmpty();
        if (result.isException()) {
            triStateMergeAdapter.setError();
        } else {
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        }
    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Artist>> objectLoader) {

    }

    /**
     * Only Recommended, Mine and SimilarArtist have a loader in onCreateLoader; the other modes
     * reach its IllegalArgumentException.
     */
    public enum ArtistListMode{
        Recommended,
        Mine,
        SimilarArtist,
        Fans,
        FavouriteArtists;
    }
}
