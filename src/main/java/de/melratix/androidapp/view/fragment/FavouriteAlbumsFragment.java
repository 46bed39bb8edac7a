/*
 * Shows a list of albums in one of three modes (an artist's albums, the user's albums or favourite
 * albums) inside a TriStateMergeAdapter that switches between header, loading, error, empty,
 * importing and list views. The mode comes from the arguments in onCreate or from XML attributes
 * in onInflate. onStart builds both adapters and registers the list adapter on the bus. onResume
 * then either starts loader 0, whose onCreateLoader picks a loader class by mode, or, offline for
 * the user's own lists, fills the list at once from local albums that are downloaded. onResume,
 * onCreateLoader and onLoadFinished use the adapters that onStart built, and the filter flags
 * survive recreation through the saved state bundle.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import caching.CachedTrackData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.melratix.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.ArtistAlbumsLoader;
import de.melratix.androidapp.view.loading.MyAlbumsLoader;
import de.melratix.androidapp.view.loading.MyFavAlbumsLoader;
import de.melratix.androidapp.view.loading.UserAlbumsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;

import events.OfflineModeChangedEvent;

import javax.inject.Inject;

import main.Main;

import settings.UiSettings;

/**
 * A fragment used to display album list.
 */
public class FavouriteAlbumsFragment
        extends MelratixListFragment
        implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Album>>, AdapterView.OnItemLongClickListener, MyMusicPageFragment {
    @Inject
    DownloadDb downloadDb;
    @Inject
    DownloadManager downloadManager;
    @Inject
    MyMusicManager myMusicManager;
    @Inject
    FavoritesManager favoritesManager;

    /**
     * Set in onCreate from "ModeParam" or in onInflate; if it stays null, getAnalyticsName fails
     * on toString and onCreateLoader throws "Unknown mode: null".
     */
    private Mode mode;
    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    UiSettings uiSettings;
    @Inject
    DefaultMyMusicManager musicManager;

    /**
     * Starts with all four flags false, is written to the saved state and copied back on
     * recreation; when not empty, onStart applies three of its flags to the list adapter's filter.
     */
    private final FilterState filterState = new MyMusicPageFragment.FilterState(false, false, false, false);
    /**
     * Both adapters are rebuilt on every onStart, and the code after that relies on them being
     * set.
     */
    protected EntityAdapter<Album> listAdapter;
    protected TriStateMergeAdapter triStateMergeAdapter;
    /**
     * Written only by offlineModeChanged; when true, onLoadFinished keeps only the downloaded
     * albums from the loaded data.
     */
    private boolean offlineModeEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            setCurrentProfile(args);
            // Reads getArguments() again; any mode set by onInflate is overwritten here, with null
            // if the arguments lack "ModeParam".
            mode = (Mode) getArguments().getSerializable("ModeParam");
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.AlbumsFragmentArguments);
        // Falls back to ArtistAlbums (id 0) when the attribute is absent; an id other than 0, 1 or
        // 2 makes fromId throw.
        mode = Mode.fromId(a.getInt(R.styleable.AlbumsFragmentArguments_albumsMode, Mode.ArtistAlbums.id));
        a.recycle();
    }

    @Override
    protected String getAnalyticsName() {
        String name = getClass().getSimpleName();
        // E.g. "FavouriteAlbumsFragment-MyFavAlbums".
        return String.format("%s-%s", name, mode.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();

        // Add the fragment named in the arguments as a header to the list.
        if (b.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
            // The header gets this same arguments bundle, so it receives 2 as "SelectedParam". The
            // tag check stops a second header being added once one is already attached under
            // "header".
            b.putInt(
                    "SelectedParam",
                    2
            );
            Fragment headerFragment =
                    Fragment.instantiate(getActivity(), b.getString("HeaderParam"), b);
            FragmentManager fm = getChildFragmentManager();
            // Added by tag only, with no container; onStart looks it up under the same tag to use
            // its view as the list header.
            fm
                    .beginTransaction()
                    .add(headerFragment, "header")
                    .commit();
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("filterState")) {
            // copyFrom fills the existing final filterState rather than replacing it.
            filterState.copyFrom((FilterState) savedInstanceState.getSerializable("filterState"));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("filterState", filterState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Online, the list comes from a loader, as do an artist's albums and another profile's
        // favourites, which have no local list. Offline, the user's own list is built at once
        // from local albums, keeping only downloaded ones, and no loader is started.
        if(!uiSettings.isOfflineModeActive() || mode == Mode.ArtistAlbums || !currentProfile.isLoggedInUser) {
            // While the music manager is importing, the user's album list shows the importing view
            // and no loader is started; importFinished restarts loader 0.
            if (mode == Mode.MyAlbums && musicManager.isImporting()) {
                triStateMergeAdapter.setImporting();
            } else {
                triStateMergeAdapter.setLoading();
                // initLoader reuses an existing loader 0 and does not rebuild it; the intent
                // extras passed as args are not read by onCreateLoader.
                getLoaderManager().initLoader(0, getActivity().getIntent().getExtras(), this);
            }

            // The title is set only on this online or loader path, never in the offline branch.
            if (getArguments() != null)
                if (getArguments().getString("TitleParam") != null)
                    getActivity().setTitle(getArguments().getString("TitleParam"));
        }
        else{
            // Takes a fixed snapshot of the mode's albums (favourites only for MyFavAlbums) before
            // warming the cache and filtering.
            ImmutableList<Album> albums = ImmutableList.copyOf(mode == Mode.MyFavAlbums ? myMusicManager.getAllFavAlbums() : myMusicManager.getAllAlbums());

            cachedTrackData.warmUpFor(albums);

            // Only the albums that the download manager reports as downloaded reach the list; e.g.
            // 10 local albums with 3 downloaded give 3 rows.
            listAdapter.replaceValues(downloadManager.getDownloadedEntities(albums));
            // Marked loaded at Stage.Second straight away, as no loader runs here.
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
    }

    @Override
    public void onStop() {
        // Pairs with bus.register in onStart; each onStart builds a new listAdapter, so the old
        // one is taken off the bus here.
        bus.unregister(listAdapter);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());

        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);

        t.setScreenName("Favourite Albums");

        // Advertising-ID collection is switched on only when this flag equals 1.
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1)
            t.enableAdvertisingIdCollection(true);

        // One screen-view hit is sent on each start.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Inflates the state views with the light theme, whatever the activity's theme is.
        final LayoutInflater layoutInflater = ViewUtils.buildLocalInflater(getActivity(), com.solo.v2.android.R.style.MelratixTheme_Light);
        TriStateMergeAdapter.Builder adapterBuilder = TriStateMergeAdapter.builder();

        Activity activity = getActivity();

        // Add the header fragment, if one was attached
        FragmentManager fm = getChildFragmentManager();
        Fragment headerFragment = fm.findFragmentByTag("header");
        if (headerFragment != null) {
            adapterBuilder.header(headerFragment.getView());
        }

        ListView listView = getListView();
        listView.setOnItemLongClickListener(this);

        View errorView = layoutInflater.inflate(com.solo.v2.android.R.layout.fav_albums_error, null);

        // A set profileOfFan means the list belongs to another user; the error text then names
        // that user.
        if (currentProfile.profileOfFan != null) {
            TextView tv = (TextView) errorView.findViewById(com.solo.v2.android.R.id.tv_bg_desc);
            tv.setText(currentProfile.profileOfFan.getFanUsername() + " has restricted access to this section");
        }
        adapterBuilder.errorView(errorView);
        // Shown for Stage.First; the progress row registered below covers Stage.Second.
        adapterBuilder.loadingView(layoutInflater.inflate(com.solo.v2.android.R.layout.loading, null), TwoStageLoaderResult.Stage.First);


        View emptyView = layoutInflater.inflate(com.solo.v2.android.R.layout.fav_albums_empty, null);

        TextView tv = (TextView) emptyView.findViewById(com.solo.v2.android.R.id.tv_bg_desc);
        if (currentProfile.profileOfFan != null) {
            tv.setText(currentProfile.profileOfFan.getFanUsername() + " favourite albums will be displayed here");
        } else {
            tv.setText("Your favourite albums will be displayed here");
        }

        adapterBuilder.emptyView(emptyView);

        adapterBuilder.importingView(
                layoutInflater.inflate(com.solo.v2.android.R.layout.importing, null)
        );

        final EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;

        final EntityAdapter.Builder<Album> entityAdapterBuilder = new EntityAdapter.Builder<Album>(activity, displayStrategy, layoutInflater);
        listAdapter = entityAdapterBuilder
                .downloadManager(downloadManager)
                .myMusicManager(myMusicManager)
                .cachedTrackData(cachedTrackData)
                .downloadDb(downloadDb)
                .favoritesManager(favoritesManager)
                .build();
        listAdapter.setDividerVisible(false);
        adapterBuilder.listAdapter(listAdapter);
        // A progress row inside the list, used as the loading view for Stage.Second.
        adapterBuilder.loadingView(
                ViewUtils.createProgressEntityRow(activity, layoutInflater, listView, com.solo.v2.android.R.string.loading),
                TwoStageLoaderResult.Stage.Second);

        triStateMergeAdapter = adapterBuilder.build();
        setListAdapter(triStateMergeAdapter);
        // Reapplies the restored flags to the freshly built adapter's filter, since the adapter is
        // new on each start.
        if (!filterState.isEmpty()) {
            listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
        }

        bus.register(listAdapter);
    }

    @Subscribe
    public void importFinished(ImportFinishedEvent ev){
        // Restarting discards loader 0's old data and builds a new one through onCreateLoader, so
        // imported albums can appear; args are null here.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Get the item that was clicked
        Object o = l.getItemAtPosition(position);

        if (o instanceof Album) {
            // Indexes listAdapter with the row id, not position, because position counts every row
            // of the merged list, including any header.
            Album album = listAdapter.getItem((int) id);
            EntityViewLauncher.view(getMelratixBaseActivity(), album, currentProfile);
        } else if (o instanceof View && Objects.equal(((View) o).getTag(com.solo.v2.android.R.integer.static_tag), "AllSongsRow")) {
            // A row tagged "AllSongsRow" opens the artist's track list; without "ArtistParam" in
            // the arguments only the toast appears.
            Toast.makeText(getActivity(), "Button clicked", Toast.LENGTH_LONG).show();
            Bundle b = getArguments();
            Artist artist = (Artist) b.getSerializable("ArtistParam");
            if (artist != null) {
                Bundle bundle = new Bundle(3);
                bundle.putSerializable("ModeParam", TrackListFragment.TrackListMode.Artist);
                bundle.putString("TitleParam", artist.getName());
                bundle.putSerializable("ArtistParam", artist);
                bundle.putSerializable("CurrentProfileParam", currentProfile);
                Fragment f = Fragment.instantiate(v.getContext(), TrackListFragment.class.getName(), bundle);
                // Replaces the container's content using slide animations and adds the transaction
                // to the back stack, so Back returns to this list.
                getFragmentManager().
                        beginTransaction()
                        .setCustomAnimations(
                                com.solo.v2.android.R.anim.slide_in_right,
                                com.solo.v2.android.R.anim.slide_out_left,
                                com.solo.v2.android.R.anim.slide_in_left,
                                com.solo.v2.android.R.anim.slide_out_right)
                        .replace(com.solo.v2.android.R.id.fragment_container, f)
                        .addToBackStack(f.getClass().getName())
                        .commit();}
        }
    }

    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent ev){
        this.offlineModeEnabled = ev.active;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object o = adapterView.getItemAtPosition(position);
        if (o instanceof Album) {
            // Only album rows open the dialog, but true is returned for every long press, so the
            // click is always consumed.
            EntityDialogFragment.newInstance(listAdapter.getItem((int)id)).show(getMelratixBaseActivity());
        }

        return true;
    }

    @Override
    public Loader<TwoStageListLoaderResult<Album>> onCreateLoader(int id, Bundle args) {
        // Set here too because restartLoader from importFinished reaches this method without going
        // through onResume.
        triStateMergeAdapter.setLoading();
        Loader<TwoStageListLoaderResult<Album>> result;

        if (mode == Mode.ArtistAlbums) {
            Bundle b = getArguments();
            // Artist mode needs "ArtistParam" in the arguments, or creating the loader throws.
            Artist artist = (Artist) b.getSerializable("ArtistParam");
            if (artist != null) {
                result = new ArtistAlbumsLoader(getActivity(), artist, cachedTrackData);
            } else {
                throw new IllegalArgumentException("Must provide bundle with ARTIST_PARAM");
            }
        }
        else if (mode == Mode.MyAlbums){
            result = new MyAlbumsLoader(getActivity(), cachedTrackData);
        }
        else if (mode == Mode.MyFavAlbums) {
            // For another user's profile, their favourites come from UserAlbumsLoader with
            // currentProfile.
            if (currentProfile.isLoggedInUser) {
                result = new MyFavAlbumsLoader(getActivity(), cachedTrackData);
            }
            else {
                result = new UserAlbumsLoader(getActivity(), cachedTrackData, currentProfile);
            }
        } else {
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Album>> objectLoader, TwoStageListLoaderResult<Album> result) {
        if (result.isException()) {
            triStateMergeAdapter.setError();
        } else {

            // Offline, only downloaded albums are kept, as in the offline branch of onResume.
            if(offlineModeEnabled) {
                listAdapter.replaceValues(
                        downloadManager.getDownloadedEntities(result.data)
                );
            }
            else
                listAdapter.replaceValues(result.data);

            // Passes on the stage of the result, so the merge adapter can tell first-stage data
            // from final data.
            triStateMergeAdapter.setLoaded(result.stage);
        }
    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Album>> objectLoader) {

    }

    /**
     * The ids must match the integer values of the albumsMode attribute read in onInflate.
     */
    public enum Mode {
        ArtistAlbums(0),
        MyAlbums(1),
        MyFavAlbums(2);

        private Mode(int id) {
            this.id = id;
        }

        public final int id;

        /**
         * E.g. fromId(2) returns MyFavAlbums, and fromId(3) throws IllegalArgumentException with
         * no message.
         */
        public static Mode fromId(int id) {
            if (id == ArtistAlbums.id) {
                return ArtistAlbums;
            } else if (id == MyAlbums.id) {
                return MyAlbums;
            } else if (id == MyFavAlbums.id) {
                return MyFavAlbums;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }
}
