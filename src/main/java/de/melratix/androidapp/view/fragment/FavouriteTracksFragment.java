/*
 * Shows one list of tracks, chosen by a mode argument. The list can be an album or playlist, the
 * user's or another profile's music, favourites, charts, play history, or an artist's tracks or
 * charts. onActivityCreated reads the mode and its parameters and may add a header child fragment.
 * onStart builds an EntityAdapter wrapped in a TriStateMergeAdapter, and onResume starts loader 0.
 * onCreateLoader picks a loader class by mode, and onLoadFinished puts its result into the
 * adapter, cut down to downloaded tracks in offline cases. A click plays tracks through the
 * activity's PlayerController, a long click opens an entity dialog, and filter flags move between
 * the page container, the saved instance state and shared preferences.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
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
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.ArtistChartsLoader;
import de.melratix.androidapp.view.loading.ArtistTracksLoader;
import de.melratix.androidapp.view.loading.ChartsLoader;
import de.melratix.androidapp.view.loading.HistoryLoader;
import de.melratix.androidapp.view.loading.MyChartsLoader;
import de.melratix.androidapp.view.loading.MyFavTracksLoader;
import de.melratix.androidapp.view.loading.MyTracksLoader;
import de.melratix.androidapp.view.loading.TracksLoader;
import de.melratix.androidapp.view.loading.UserChartsLoader;
import de.melratix.androidapp.view.loading.UserFavTracksLoader;
import de.melratix.androidapp.view.loading.UserHistoryLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import events.OfflineModeChangedEvent;

import java.util.List;
import java.util.Random;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

/**
 * Acts as the loader callback for two-stage track list results, as the long-click listener of its
 * own list, and as a MyMusicPageFragment page, so a surrounding page can push a FilterState
 * through setFilterState.
 */
public class FavouriteTracksFragment extends MelratixListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Track>>, AdapterView.OnItemLongClickListener,MyMusicPageFragment {



    /**
     * Chooses which loader onCreateLoader builds, which display strategy onStart uses and which
     * extra rows appear; it is read from MODE_PARAM.
     */
    public enum TrackListMode {
        /**
         * A container of tracks must be supplied via the {@link FavouriteTracksFragment#CONTAINER_PARAM}
         * parameter
         */
        Container,
        /**
         * Shows all tracks in the user's music
         */
        MyTracks,
        /**
         * Shows all tracks in the melratix charts
         */
        Charts,
        /**
         * Shows charts for the artist provided in the {@link FavouriteTracksFragment#ARTIST_PARAM}
         * parameter
         */
        ArtistCharts,
        /**
         * Shows all tracks of an artist provided with the {@link FavouriteTracksFragment#ARTIST_PARAM}
         * parameter
         */
        Artist,
        /**
         * Shows all MyCharts
         */
        MyCharts,
        /**
         * Play history, from HistoryLoader for the logged-in user or UserHistoryLoader for another
         * profile; shown with the chart display strategy.
         */
        PlayHistory,
        /**
         * Favourite tracks, from MyFavTracksLoader or UserFavTracksLoader; in offline mode
         * onResume fills it from the user's favourites instead of all tracks, and the header gets
         * SELECTED_PARAM 2.
         */
        MyFavSongs

    }
    public static boolean PopupVisable=false;
    /**
     * Argument key for a serializable TracksContainer; onActivityCreated throws in Container mode
     * when it is absent.
     */
    private static final String CONTAINER_PARAM = "ContainerParam";
      public int test=0;
    /**
     * Argument key for a serializable Artist; only Artist mode checks that it is present, while
     * ArtistCharts mode reads it without a check.
     */
    private static final String ARTIST_PARAM = "ArtistParam";
    /**
     * Argument key for the serializable TrackListMode; onActivityCreated reads it, so the fragment
     * needs non-null arguments.
     */
    public static final String MODE_PARAM = "ModeParam";
    /**
     * Argument key holding the class name of a fragment that is instantiated as the "header" child
     * and given this fragment's own arguments bundle.
     */
    public static final String HEADER_PARAM = "HeaderParam";
    /**
     * Written into the arguments before the header fragment is instantiated: 2 in MyFavSongs mode,
     * 5 in MyCharts mode, otherwise left as supplied.
     */
    public static final String SELECTED_PARAM = "SelectedParam";
    /**
     * When present, onResume sets it as the activity title on each online resume.
     */
    public static final String TITLE_PARAM = "TitleParam";

    /**
     * Tag of the static shuffle row added in Artist mode; tryOnListItemClick recognises the row by
     * comparing its R.integer.static_tag tag with this value.
     */
    private static final String SHUFFLE_TAG = "Shuffle";

    /**
     * Bundle key under which onSaveInstanceState stores filterState and onActivityCreated restores
     * it.
     */
    private static final String FILTER_STATE_KEY = "filterState";

    @Inject
    MyMusicManager myMusicManager;

    @Inject
    CachedTrackData cachedTrackData;

    /**
     * musicManager only answers isImporting in onResume, while myMusicManager supplies the user's
     * track and favourite lists.
     */
    @Inject
    DefaultMyMusicManager musicManager;

    @Inject
    TracksDb tracksDb;

    @Inject
    FavoritesManager favoritesManager;

    @Inject
    DownloadManager downloadManager;

    @Inject
    PlayerStateMachine sm;

    @Inject
    UiSettings uiSettings;

    @Inject
    PermissionPolicy permissions;

    @Inject
    Connectivity connectivity;

    /**
     * Picks the starting index when the shuffle row is clicked.
     */
    @Inject
    Random random;

    /**
     * Set only in Container mode from CONTAINER_PARAM and replaced by playlistUpdated; null in
     * every other mode, yet still passed to the adapter, dialogs and player.
     */
    private TracksContainer tracksContainer;
    private EntityAdapter<Track> listAdapter;
    /**
     * Wraps the header, static rows, listAdapter and the error, loading, empty and importing
     * views, and switches between them; rebuilt in each onStart.
     */
    private TriStateMergeAdapter triStateMergeAdapter;
    private TrackListMode mode;

    /**
     * Changed only by OfflineModeChangedEvent and false until one arrives; it is separate from
     * uiSettings.isOfflineModeActive(), which onResume and onCreateLoader query.
     */
    private boolean offlineModeEnabled;
    /**
     * Final and changed only in place with copyFrom, so every holder of this reference sees the
     * same flags; it starts with all four values false.
     */
    private final MyMusicPageFragment.FilterState filterState = new MyMusicPageFragment.FilterState(false, false, false, false);

    @Override
    protected String getAnalyticsName() {
        // Gives, for example, "FavouriteTracksFragment-Charts"; mode must already be set by
        // onActivityCreated, since calling toString on a null mode throws.
        return String.format("%s-%s", this.getClass().getSimpleName(), this.mode.toString());
    }

    /**
     * Needs listAdapter, so it may only run after onStart. The adapter is left alone when it has
     * no filter yet and the new state is empty. The state is still copied and persisted in every
     * case.
     */
    public void setFilterState(MyMusicPageFragment.FilterState filterState) {
        this.filterState.copyFrom(filterState);
        if (this.listAdapter.isFilterCreated() || !filterState.isEmpty()) {
            // Only MyTracks mode applies the three flags and the sort choice; the container
            // loaders call this with an all-false state to clear filtering.
            if (this.mode == TrackListMode.MyTracks) {
                this.listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
                if(!filterState.sortOrderArtist){
                    this.listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_NAME_SORT);
                    Toast.makeText(getActivity(), "Sorted by song name", Toast.LENGTH_SHORT).show();
                }
                else {
                    this.listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_ARTIST_SORT);
                    Toast.makeText(getActivity(), "Sorted by artist name", Toast.LENGTH_SHORT).show();
                }
            } else {
                // In any other mode the flags are forced off, whatever the state asks for.
                this.listAdapter.getFilter().setFilterFlags(false, false, false);
            }
        }
        // Persisted even when the adapter was not touched.
        this.setStoredFilterState(filterState);
    }

    private MyMusicPageFragment.FilterState getStoredFilterState() {
        return null;
    }

    /**
     * Writes a marker flag and the three filter flags to the private "filterstate_tracks" file,
     * each with its own synchronous commit; sortOrderArtist is not written.
     */
    private void setStoredFilterState(MyMusicPageFragment.FilterState filterState) {
        SharedPreferences sp = this.getMelratixBaseActivity().getSharedPreferences("filterstate_tracks", Context.MODE_PRIVATE);
        sp.edit().putBoolean("filterStateStored", true).commit();
        sp.edit().putBoolean("favoritesEnabled", filterState.favoritesEnabled).commit();
        sp.edit().putBoolean("downloadsEnabled", filterState.downloadsEnabled).commit();
        sp.edit().putBoolean("cachedEnabled", filterState.cachedEnabled).commit();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; all
     * input comes through the arguments bundle.
     */
    public FavouriteTracksFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        Bundle arguments = getArguments();
        // Sets currentProfile from the arguments; onStart, onResume and onCreateLoader read its
        // isLoggedInUser and profileOfFan.
        setCurrentProfile(arguments);
    }

    @Override
    public void onResume() {
        super.onResume();

        MyMusicPageFragment.FilterState tempState = this.getStoredFilterState();
        if (tempState != null)
            this.filterState.copyFrom(tempState);

        // Another profile's lists have no local copy and come from their loader, offline too.
        if (!uiSettings.isOfflineModeActive() || !this.currentProfile.isLoggedInUser) {
            // While MyTracks is importing, only the importing view is shown and no loader starts;
            // importFinished restarts loader 0 when the import ends.
            if (this.mode == TrackListMode.MyTracks && this.musicManager.isImporting()) {
                this.triStateMergeAdapter.setImporting();
            } else {
                // initLoader creates loader 0 through onCreateLoader only if none exists yet;
                // otherwise it reuses the existing loader and its last result.
                this.triStateMergeAdapter.setLoading();
                //trigger onCreateLoader
                getLoaderManager().initLoader(0, null, this);
            }
            this.listAdapter.refreshStatuses();
            // The title is taken only when there are arguments and they hold TITLE_PARAM.
            if((getArguments() !=null)&&(getArguments().getString(TITLE_PARAM)!=null)){
                getActivity().setTitle(getArguments().getString(TITLE_PARAM));
            }

        } else {
            // In offline mode the loader is still started. The list is then filled at once with
            // the downloaded subset of the user's music (favourites only for MyFavSongs) and
            // marked fully loaded.
            this.triStateMergeAdapter.setLoading();
            // Starting the loader also runs the offline branch in onCreateLoader, which fills the
            // adapter before the lines below overwrite it.
            getLoaderManager().initLoader(0, null, this);

            // Every mode except MyFavSongs uses all of the user's tracks here, so Charts or Artist
            // mode offline shows the downloaded part of the user's own music.
            ImmutableList<Track> tracks = ImmutableList.copyOf(this.mode == TrackListMode.MyFavSongs ? this.myMusicManager.getFavTracks() : this.myMusicManager.getTracks());
            this.cachedTrackData.warmUpFor(tracks);
            this.listAdapter.replaceValues(this.downloadManager.getDownloadedEntities(tracks));
            // Marking Stage.Second means the list counts as complete, so no second-stage progress
            // row stays visible.
            this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
    }

    @Override
    public void onStop() {
        // Balances the register in onStart; a new adapter is built on each start, so the old one
        // must leave the bus first.
        bus.unregister(this.listAdapter);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen-view hit on every start, enabling advertising-id collection only when the
        // Main flag equals 1.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.getMelratixBaseActivity());
        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Favourite Tracks");
        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
            t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The adapters are rebuilt on every start, so whatever the old adapter held is gone until
        // the next load or offline fill.
        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        Activity activity = getActivity();

        // The header child is the one added in onActivityCreated; when it is not found, the list
        // has no header.
        Fragment headerFragment = this.getChildFragmentManager().findFragmentByTag("header");
        if (headerFragment != null) {
            builder.header(headerFragment.getView());
        }

        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
        View view = inflater.inflate(R.layout.fav_songs_error, null);
        // When profileOfFan is set, the error text names that fan's username instead of using the
        // layout's default text.
        if (this.currentProfile.profileOfFan != null) {
            TextView tv = (TextView) view.findViewById(R.id.tv_bg_desc);
            tv.setText(this.currentProfile.profileOfFan.getFanUsername() + " " + "has restricted access to this section");
        }
        builder.errorView(view);

        // The full-size loading layout belongs to Stage.First; the Stage.Second view is a progress
        // row added after the list adapter further down.
        builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);

        View view2 = inflater.inflate(R.layout.fav_songs_empty, null);
        TextView tv2 = (TextView) view2.findViewById(R.id.tv_bg_desc);
        if (this.currentProfile.profileOfFan != null) {
            tv2.setText(this.currentProfile.profileOfFan.getFanUsername() + " " + "favourite songs will be displayed here");
        } else {
            tv2.setText("Your favourite songs will be displayed here");
        }
        builder.emptyView(view2);

        builder.importingView(inflater.inflate(R.layout.importing, null));

        // Charts and PlayHistory share the chart strategy, MyCharts and ArtistCharts get
        // artist-chart strategies, and MyFavSongs, MyTracks and Container fall back to the plain
        // track strategy.
        EntityAdapter.EntityDisplayStrategy<Track> displayStrategy;
        if (mode == TrackListMode.Charts) {
            displayStrategy = EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        } else if (mode == TrackListMode.MyFavSongs) {
            displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
        } else if (mode == TrackListMode.MyCharts) {
            displayStrategy = EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY2;
        } else if (mode == TrackListMode.ArtistCharts) {
            displayStrategy = EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY;
        } else if (mode == TrackListMode.PlayHistory) {
            displayStrategy = EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        } else if (mode == TrackListMode.Artist) {
            // Only Artist mode adds a shuffle row ahead of the tracks; clicks on it are handled in
            // tryOnListItemClick through SHUFFLE_TAG.
            View shuffle = ViewUtils.createStaticEntityRow(activity, inflater, listView, R.string.shuffle, R.drawable.shuffle_dark, SHUFFLE_TAG);
            builder.view(shuffle, true);

            displayStrategy = EntityDisplayStrategies.ARTIST_TRACKS_DISPLAY_STRATEGY;
        } else {
            displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
        }

        this.listAdapter = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater).tracksContainer(this.tracksContainer).downloadManager(this.downloadManager).cachedTrackData(this.cachedTrackData).favoritesManager(this.favoritesManager).build();
        this.listAdapter.setDividerVisible(false);
        if (this.mode == TrackListMode.MyTracks) {
            // MyTracks starts alphabetic; setFilterState can later switch it between song-name and
            // artist sorting.
            this.listAdapter.setSortMode(EntityAdapter.SortMode.ALPHABETIC);
        }
        builder.listAdapter(this.listAdapter);

        builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second);

        this.triStateMergeAdapter = builder.build();
        this.setListAdapter(this.triStateMergeAdapter);

        // Reapplies the restored filter flags to the new adapter in any mode, but not the sort
        // choice.
        if (!filterState.isEmpty()) {
            this.listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
        }

        // Keeps row children from taking focus, so taps and long presses reach the list's
        // listeners.
        listView.setItemsCanFocus(false);
        bus.register(this.listAdapter);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(FILTER_STATE_KEY, this.filterState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = this.getArguments();
        // Mode must be read here, before onStart, because onStart and onCreateLoader branch on it.
        this.mode = (TrackListMode) arguments.getSerializable(MODE_PARAM);
        // The tag lookup keeps the header from being added twice when the child fragment manager
        // restores an existing one.
        if (arguments.containsKey(HEADER_PARAM) && getChildFragmentManager().findFragmentByTag("header") == null) {
            if (this.mode == TrackListMode.MyFavSongs) {
                arguments.putInt(SELECTED_PARAM, 2);
            } else if (this.mode == TrackListMode.MyCharts) {
                arguments.putInt(SELECTED_PARAM, 5);
            }
            Fragment headerFragment = Fragment.instantiate(getActivity(), arguments.getString(HEADER_PARAM), arguments);
            // Added with no container id, so onStart takes its view and passes it to the merge
            // adapter as the list header.
            this.getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
        }
        if (this.mode == TrackListMode.Artist && !arguments.containsKey(ARTIST_PARAM)) {
            throw new IllegalArgumentException("ARTIST_PARAM must be provided in artist mode");
        }
        if (this.mode == TrackListMode.Container) {
            if (!arguments.containsKey(CONTAINER_PARAM)) {
                throw new IllegalArgumentException("CONTAINER_PARAM must be provided in container mode");
            }
            this.tracksContainer = (TracksContainer) arguments.getSerializable(CONTAINER_PARAM);
        }
        // Restores the filter saved by onSaveInstanceState; onStart then applies it to the new
        // adapter.
        if (savedInstanceState != null && savedInstanceState.containsKey(FILTER_STATE_KEY)) {
            this.filterState.copyFrom((MyMusicPageFragment.FilterState) savedInstanceState.getSerializable(FILTER_STATE_KEY));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the header and static rows of the merged list, so only rows holding a
        // Track open the dialog.
        Object obj = parent.getItemAtPosition(position);
        boolean showDialog;
        if (obj instanceof Track) {
            // Indexes listAdapter by id rather than position, since position counts rows of the
            // merged list.
            Track track = this.listAdapter.getItem((int) id);
            EntityDialogFragment.newInstance(track, this.tracksContainer).show(getMelratixBaseActivity());
            showDialog = true;
        } else {
            showDialog = false;
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return showDialog;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        int itemId = (int) id;
        // Any Throwable from starting playback is logged and swallowed, so a failed click doesn't
        // escape this click handler.
        try {
            this.tryOnListItemClick(l, position, itemId);
        }catch (Throwable te){
            Log.e("FavouriteTracksFragment", "Could not start playback", te);
        }
    }

    public void tryOnListItemClick(ListView l, int position, int itemId) {
        // Without the CanPlay permission nothing plays; an AccessDeniedEvent is posted on the bus
        // for others to handle.
        if (!this.permissions.isAllowed(UserPermissions.CanPlay)) {
            this.bus.post(new AccessDeniedEvent(UserPermissions.CanPlay));
        } else {


            // Genre radio is switched off before the clicked row is looked at, even when nothing
            // ends up playing.
            sm.setIsGenreRadioOn(false);
            Object obj = l.getItemAtPosition(position);
            if (obj instanceof Track) {
                TrackToken trackToken = this.cachedTrackData.getTrackTokenFor((EntityObject) obj);
                // A missing token counts as playable; only a token that exists and reports not
                // playable shows the license dialog.
                if (trackToken != null && !trackToken.isPlayable()) {
                    MyAlertDialogFragment.newInstance(R.string.license_unavailable_title, R.string.license_unavailable).show(this.getMelratixBaseActivity());
                } else {
                    this.addToCurrentPlaylist(itemId);
                }
            } else if (obj instanceof View && Objects.equal(((View) obj).getTag(R.integer.static_tag), SHUFFLE_TAG) && this.getMelratixBaseActivity().isPlayerControllerBound()) {
                ImmutableList<Track> allEntities = this.listAdapter.getAllEntities();
                int size = allEntities.size();
                if (size == 0) {
                    // nothing to do
                } else {
                    // Picks a start in [0, size): for 10 tracks, 0 to 9. Shuffle is switched on,
                    // then the whole list plays from that index.
                    int randomTrack = this.random.nextInt(size);
                    PlayerController playerController = this.getMelratixBaseActivity().getPlayerController();
                    playerController.setShuffle(true);
                    playerController.playTracks(allEntities, this.tracksContainer, randomTrack);
                    PlayerFragment.showPlayer(this.getMelratixBaseActivity());
                }
            }
        }
    }

    /**
     * Also called by restartLoader in importFinished. It sets the loading state and then picks a
     * loader by mode. Any mode without its own branch, MyTracks included, uses MyTracksLoader.
     */
    @Override
    public Loader<TwoStageListLoaderResult<Track>> onCreateLoader(int id, Bundle args) {
        Loader<TwoStageListLoaderResult<Track>> optionalLoader;
        this.triStateMergeAdapter.setLoading();
        if (this.mode == TrackListMode.Container) {
            // An Album gets a plain two-stage loader and a Playlist a syncing one; any other
            // container type throws.
            if (this.tracksContainer instanceof Album) {
                optionalLoader = TracksLoader.twoStageTracksLoader((Album) this.tracksContainer, getActivity(), this.cachedTrackData);
            } else if (this.tracksContainer instanceof Playlist) {
                optionalLoader = TracksLoader.twoStageSyncingTracksLoader((Playlist) this.tracksContainer, getActivity(), this.cachedTrackData);
            } else {
                throw new IllegalArgumentException("Unknown container type: " + this.tracksContainer.getContainerType());
            }
        } else if (this.mode == TrackListMode.Charts) {
            optionalLoader = new ChartsLoader(getActivity(), this.cachedTrackData);
        } else if (this.mode == TrackListMode.MyCharts) {

            // Sets the static SidebarActivity.AppState to 1 in MyCharts, MyFavSongs and
            // PlayHistory modes.
            SidebarActivity.AppState=1;
            if (this.currentProfile.isLoggedInUser) {
                optionalLoader = new MyChartsLoader(getActivity(), this.cachedTrackData);
            } else {
                optionalLoader = new UserChartsLoader(getActivity(), this.cachedTrackData, this.currentProfile);
            }
        } else if (this.mode == TrackListMode.MyFavSongs) {
            SidebarActivity.AppState=1;
            if (this.currentProfile.isLoggedInUser) {
                optionalLoader = new MyFavTracksLoader(getActivity(), this.cachedTrackData);
            } else {
                optionalLoader = new UserFavTracksLoader(getActivity(), this.cachedTrackData, this.currentProfile);

            }
        } else if (this.mode == TrackListMode.PlayHistory) {
            SidebarActivity.AppState=1;
            if (this.currentProfile.isLoggedInUser) {
                optionalLoader = new HistoryLoader(getActivity(), this.cachedTrackData);
            } else {
                optionalLoader = new UserHistoryLoader(getActivity(), this.cachedTrackData, this.currentProfile);
            }
        } else if (this.mode == TrackListMode.ArtistCharts) {
            Artist artist = (Artist) this.getArguments().getSerializable(ARTIST_PARAM);
            optionalLoader = new ArtistChartsLoader(getActivity(), artist, this.cachedTrackData);
        } else if (this.mode == TrackListMode.Artist) {
            Artist artist = (Artist) this.getArguments().getSerializable(ARTIST_PARAM);
            optionalLoader = new ArtistTracksLoader(artist, getActivity(), this.cachedTrackData);
        } else {
            optionalLoader = new MyTracksLoader(getActivity(), this.cachedTrackData);
        }

        // In offline mode some loaders get the adapter filled at once, before they deliver; the
        // loader is still returned, so onLoadFinished may replace the list later. The first
        // matching instanceof wins, so the order counts if loader classes share a supertype.
        if (uiSettings.isOfflineModeActive()) {
            ImmutableList<Track> tracks = ImmutableList.copyOf(this.myMusicManager.getTracks());
            this.cachedTrackData.warmUpFor(tracks);
            // In Artist mode the whole of the user's music is shown, cut to downloads only when
            // offlineModeEnabled is set.
            if (optionalLoader instanceof ArtistTracksLoader) {
                if (this.offlineModeEnabled) {
                    this.listAdapter.replaceValues(this.downloadManager.getDownloadedEntities(tracks));
                } else {
                    this.listAdapter.replaceValues(tracks);
                }
                this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            } else if (optionalLoader instanceof TwoStageTrackListLoader) {
                try {
                    // Container tracks come from the local database, and only their downloaded
                    // part is listed.
                    ImmutableList<Track> containerTracks = this.tracksDb.getContainerTracks(this.tracksContainer);
                    List<Track> downloadedEntities = this.downloadManager.getDownloadedEntities(containerTracks);
                    this.listAdapter.replaceValues(downloadedEntities);
                    this.setFilterState(new MyMusicPageFragment.FilterState(false, false, false, false));
                    this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                } catch (DbException e) {
                }
            } else if (optionalLoader instanceof MyTracksLoader) {
                this.listAdapter.replaceValues(this.downloadManager.getDownloadedEntities(tracks));
                this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            } else if (optionalLoader instanceof ArtistChartsLoader) {
                this.listAdapter.replaceValues(tracks);
                this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            }
        }
        return optionalLoader;
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Track>> optionalLoader, TwoStageListLoaderResult<Track> result) {
        // A failed load shows the error view whatever the loader type.
        if (result.isException()) {
            this.triStateMergeAdapter.setError();
        } else if (optionalLoader instanceof ArtistTracksLoader) {
            if (offlineModeEnabled) {
                listAdapter.replaceValues(downloadManager.getDownloadedEntities(result.data));
            } else {
                listAdapter.replaceValues(result.data);
            }
            this.triStateMergeAdapter.setLoaded(result.stage);
        } else if (optionalLoader instanceof MyChartsLoader) {
            this.listAdapter.replaceValues(result.data);
            this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        } else if (optionalLoader instanceof UserChartsLoader) {
            this.listAdapter.replaceValues(result.data);
            this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        } else if (optionalLoader instanceof HistoryLoader) {
            this.listAdapter.replaceValues(result.data);
            this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        } else if (optionalLoader instanceof UserHistoryLoader) {
            this.listAdapter.replaceValues(result.data);
            this.triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        } else if (optionalLoader instanceof TwoStageTrackListLoader) {
            // Filters are cleared before the container's tracks arrive, so a container list is
            // never filtered.
            this.setFilterState(new MyMusicPageFragment.FilterState(false, false, false, false));
            this.listAdapter.replaceValues(result.data);
            this.triStateMergeAdapter.setLoaded(result.stage);

        } else if (optionalLoader instanceof MyTracksLoader) {
            // The activity is captured on the calling thread; the worker thread checks the offline
            // flag and connectivity, then posts its updates back to that activity's UI thread.
            final Activity activity = getActivity();
            Thread t = new Thread() {
                public void run() {
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
               if (offlineModeEnabled||(!connectivity.isOnline())) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listAdapter.replaceValues(downloadManager.getDownloadedEntities(result.data));
                        }
                    });
                }else{
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listAdapter.replaceValues((List<Track>) result.data);
                        }
                    });
                }
                // Posted after the replace, and posts to the UI thread run in order, so the list
                // is filled before it is marked loaded.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        triStateMergeAdapter.setLoaded(result.stage);
                    }
                });
                }
            };

            t.start();


        } else if (optionalLoader instanceof MyFavTracksLoader) {
            // Favourites are cut to downloads when offline mode is set or there is no connection;
            // the other-profile branch below checks only offline mode.
            if (offlineModeEnabled||(!connectivity.isOnline())) {
                this.listAdapter.replaceValues(this.downloadManager.getDownloadedEntities(result.data));
            }else {
                this.listAdapter.replaceValues(result.data);
            }
            this.triStateMergeAdapter.setLoaded(result.stage);
        } else if (optionalLoader instanceof UserFavTracksLoader) {
            // In offline mode, only downloaded favourites are listed.
            this.listAdapter.replaceValues(offlineModeEnabled ? this.downloadManager.getDownloadedEntities(result.data) : result.data);
            this.triStateMergeAdapter.setLoaded(result.stage);
        } else if (optionalLoader instanceof ArtistChartsLoader) {
            this.listAdapter.replaceValues(result.data);
            this.triStateMergeAdapter.setLoaded(result.stage);
        }

    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Track>> optionalLoader) {

    }

    @Subscribe
    public void playlistUpdated(PlaylistUpdatedEvent event) {
        // Objects.equal allows nulls; a matching playlist replaces the stored one, so later
        // dialogs and playback get the updated instance.
        if (Objects.equal(this.tracksContainer, event.playlist)) {
            this.tracksContainer = event.playlist;
        }
    }

    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
        // Only records the flag; the current list is not reloaded, so it takes effect at the next
        // load.
        this.offlineModeEnabled = event.active;
    }

    @Subscribe
    public void myMusicUpdated(MyMusicUpdatedEvent event) {
        if (this.tracksContainer instanceof Playlist) {
            Playlist playlist = (Playlist) this.tracksContainer;
        }
    }

    @Subscribe
    public void importFinished(ImportFinishedEvent event) {
        // restartLoader drops the existing loader 0 and builds a new one through onCreateLoader,
        // in any mode.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Plays every entity in listAdapter starting at the given index; when no PlayerController is
     * bound, nothing happens.
     */
    private void addToCurrentPlaylist(final int currentTrackPosition) {
        MelratixBaseActivity2 melratixBaseActivity = this.getMelratixBaseActivity();
        if (melratixBaseActivity.isPlayerControllerBound()) {
            PlayerController playerController = melratixBaseActivity.getPlayerController();
            playerController.playTracks(this.listAdapter.getAllEntities(), this.tracksContainer, currentTrackPosition);
            PlayerFragment.showPlayer(melratixBaseActivity);
        }
    }


}
