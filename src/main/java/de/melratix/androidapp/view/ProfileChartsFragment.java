/*
 * Shows a list of tracks for one of several modes (charts, own or another profile's charts,
 * favourites and play history, my music, an artist's tracks or charts, an album or playlist) and
 * starts playback from it. The lifecycle steps depend on each other in order: onCreate hands over
 * the profile, onActivityCreated reads the mode and container from the arguments, onStart builds
 * the adapters for that mode, and onResume starts loader 0. onCreateLoader picks a loader per mode
 * and onLoadFinished puts its result into an EntityAdapter. That adapter sits inside a
 * TriStateMergeAdapter, which switches between loading, empty, error, importing and loaded views.
 * In offline mode, downloaded tracks from my music are shown at once, before any loader result
 * arrives.
 */
package de.melratix.androidapp.view;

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

import caching.CachedTrackData;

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
import de.melratix.androidapp.view.fragment.MyAlertDialogFragment;
import de.melratix.androidapp.view.fragment.MyMusicPageFragment;
import de.melratix.androidapp.view.fragment.PlayerFragment;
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

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public class ProfileChartsFragment extends MelratixListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Track>>, AdapterView.OnItemLongClickListener,  MyMusicPageFragment {
    public static boolean PopupVisable=false;

    /**
     * Set in onLoadFinished for own and other users' charts to the play count of the first chart
     * entry, or to 100 when that read throws. Being static, it is shared by every instance and
     * readable without a reference to the fragment.
     */
    public static int total;

    /**
     * Read from the "ModeParam" argument; it selects the display strategy in onStart, the loader
     * in onCreateLoader and which filtering setFilterState applies.
     */
    public static enum TrackListMode {
        Container, MyTracks, Charts, ArtistCharts, Artist,MyCharts,PlayHistory,MyFavSongs
    }

    @Inject
    MyMusicManager myMusicManager;
    @Inject
    DefaultMyMusicManager musicManager;
    @Inject
    Connectivity connectivity;
    @Inject
    FavoritesManager favoritesManager;
    @Inject
    UiSettings uiSettings;
    @Inject
    DownloadManager downloadManager;
    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    TracksDb tracksDb;
    @Inject
    PermissionPolicy permissions;
    @Inject
    Random random;
    @Inject
    PlayerStateMachine sm;

    /**
     * Built anew in each onStart; onResume and onCreateLoader call it directly, so they rely on
     * onStart having run first.
     */
    private TriStateMergeAdapter triStateMergeAdapter;
    /**
     * Rebuilt in each onStart and registered on the bus there, then unregistered in onStop, so
     * each start/stop cycle has exactly one registered adapter.
     */
    private EntityAdapter<Track> listAdapter;
    /**
     * Assigned only in Container mode from "ContainerParam", otherwise it stays null; it is passed
     * to the adapter, the entity dialog and the player controller with each playback.
     */
    private TracksContainer tracksContainer;
    private TrackListMode mode;
    /**
     * Final, so all updates go through copyFrom and the same object is saved in
     * onSaveInstanceState; the four flags start as false.
     */
    private final MyMusicPageFragment.FilterState filterState = new MyMusicPageFragment.FilterState(false, false,false,false);
    /**
     * Follows OfflineModeChangedEvent and starts false; it only decides whether load results are
     * cut to downloaded tracks, while uiSettings.isOfflineModeActive decides the offline prefill
     * paths.
     */
    private boolean offlineModeEnabled;

    public int test=0;

     @Override
    protected String getAnalyticsName() {
        // Example: in Charts mode this gives "ProfileChartsFragment-Charts"; mode must already be
        // set by onActivityCreated, otherwise mode.toString() throws a NullPointerException.
        return String.format("%s-%s", this.getClass().getSimpleName(), mode.toString());
    }

    /**
     * Copies the flags into the fragment's own state, then touches the adapter filter only if it
     * already exists or the new state has a flag set, so an empty state never forces the filter to
     * be created. Requires listAdapter, which onStart creates.
     */
    public void setFilterState(final MyMusicPageFragment.FilterState filterState) {
        this.filterState.copyFrom(filterState);
        if (listAdapter.isFilterCreated() || !filterState.isEmpty()) {
            // Only MyTracks honours the favourites, downloads and cached flags and the sort order;
            // every other mode has all three flags cleared.
            if (mode == TrackListMode.MyTracks) {
                listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
                if (!filterState.sortOrderArtist) {
                    listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_NAME_SORT);
                } else {
                    listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_ARTIST_SORT);
                }
            } else {
                // disable filtering in other modes
                listAdapter.getFilter().setFilterFlags(false, false,false);
            }
        }
        // Persisted even when the adapter filter was left untouched.
        setStoredFilterState(filterState);
    }

    private MyMusicPageFragment.FilterState getStoredFilterState() {
        // the stored filter state is never read back
        return null;
    }

    /**
     * Writes to the private preferences file "filterstate_tracks". Each value goes through its own
     * editor and synchronous commit, and sortOrderArtist is not among the stored keys.
     */
    private void setStoredFilterState (MyMusicPageFragment.FilterState filterState) {
            // write to preferences
            final SharedPreferences sp = getMelratixBaseActivity().getSharedPreferences("filterstate_tracks", Context.MODE_PRIVATE);
            // Marker that a filter state has been written at least once.
            sp.edit().putBoolean("filterStateStored", true).commit();
            sp.edit().putBoolean("favoritesEnabled", filterState.favoritesEnabled).commit();
            sp.edit().putBoolean("downloadsEnabled", filterState.downloadsEnabled).commit();
            sp.edit().putBoolean("cachedEnabled", filterState.cachedEnabled).commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // Passes the arguments to setCurrentProfile; currentProfile is read later in onStart and
        // onCreateLoader, so this must run before them.
        setCurrentProfile(bundle);
    }


    @Override
    public void onResume() {
        super.onResume();
        final MyMusicPageFragment.FilterState tempState = getStoredFilterState();
        if(tempState != null)
            filterState.copyFrom(tempState);


        // Online path: while my music is still importing, the importing view is shown and no
        // loader starts; importFinished restarts it later.
        if (!uiSettings.isOfflineModeActive()) {
            // show the importing view while my music is being imported
            if (mode == TrackListMode.MyTracks && musicManager.isImporting()) {
                triStateMergeAdapter.setImporting();
            } else {
                // initLoader reuses an existing loader with id 0 and redelivers its last result,
                // or calls onCreateLoader if there is none.
                triStateMergeAdapter.setLoading();
                // reconnect the loader
                getLoaderManager().initLoader(0, null, this);
            }
            // Runs in both the importing and the loading case, but not in the offline branch.
            listAdapter.refreshStatuses();
            if (getArguments() != null && getArguments().getString("TitleParam") != null)
                getActivity().setTitle(getArguments().getString("TitleParam"));
        } else {
            // Offline path: the loader is still started, but the list is filled right away with
            // the downloaded part of my music; a later onLoadFinished may replace these values.
            triStateMergeAdapter.setLoading();
            // reconnect the loader
            getLoaderManager().initLoader(0, null, this);
            // only show downloaded songs
            final ImmutableList<Track> tracks = ImmutableList.copyOf(myMusicManager
                    .getTracks());
            // warm up cache
            cachedTrackData.warmUpFor(tracks);
            // set downloaded tracks
            listAdapter.replaceValues(downloadManager
                    .getDownloadedEntities(tracks));
            // Stage.Second marks the list fully loaded, so the second-stage progress row is
            // hidden.
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }

    }

    @Override
    public void onStop() {
        bus.unregister(listAdapter);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new builder and adapter are made on every start, so any state held only in the old
        // listAdapter is lost; the filter flags are reapplied from filterState further down.
        final TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();

        // set header view at top
        final Activity activity = getActivity();
        // The header child fragment is added in onActivityCreated under the tag "header"; its view
        // becomes the top row only if the fragment and its view already exist.
        final Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        if (headerFragment != null) {
            builder.header(headerFragment.getView());
        }

        // Views are inflated with the light theme whatever the activity's own theme is.
        final LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);

        // error
        final View view = inflater.inflate(R.layout.charts_error, null);
        // A non-null profileOfFan means another fan's profile is shown, so the error text names
        // that user instead of the generic layout text.
        if(currentProfile.profileOfFan!=null){
            TextView tv = (TextView)view.findViewById(R.id.tv_bg_desc);
            tv.setText(currentProfile.profileOfFan.getFanUsername()+" has restricted access to this section");
        }

        builder.errorView(view);

        // loading
        builder.loadingView(inflater.inflate(R.layout.loading, null),
                            TwoStageLoaderResult.Stage.First);

        // empty view
        final View view2 = inflater.inflate(R.layout.charts_empty,null);
        TextView tv = (TextView)view2.findViewById(R.id.tv_bg_desc);


        // The empty text names the profile owner or addresses the logged-in user.
        if(currentProfile.profileOfFan!=null) {
            tv.setText(currentProfile.profileOfFan.getFanUsername()+" Top 25 chart will be displayed here");
        }
        else
            tv.setText("Your Top 25 chart will be displayed here");
        builder.emptyView(view2);

        // importing
        builder.importingView(inflater.inflate(R.layout.importing, null));
        // build adapter
        EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
        // Charts, MyFavSongs and PlayHistory share the chart strategy; Container and MyTracks keep
        // the default TRACK_DISPLAY_STRATEGY.
        if(mode==TrackListMode.Charts)
            displayStrategy=EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        else if(mode==TrackListMode.MyFavSongs)
            displayStrategy=EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        else if(mode==TrackListMode.MyCharts)
            displayStrategy=EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY2;
        else if(mode==TrackListMode.ArtistCharts)
            displayStrategy=EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY;
        else if(mode==TrackListMode.PlayHistory)
            displayStrategy=EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        else if(mode==TrackListMode.Artist){
            // tryOnListItemClick recognises this extra row by a static tag equal to "Shuffle" and
            // starts shuffled playback from it.
            final View header = ViewUtils.createStaticEntityRow(activity, inflater, listView, R.string.shuffle, R.drawable.shuffle_dark, "Shuffle");
            builder.view(header,true);
            displayStrategy=EntityDisplayStrategies.ARTIST_TRACKS_DISPLAY_STRATEGY;
        }
        listAdapter = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
        .tracksContainer(tracksContainer)
        .downloadManager(downloadManager)
        .cachedTrackData(cachedTrackData)
        .favoritesManager(favoritesManager)
        .build();

        listAdapter.setDividerVisible(false);

        // Only my music is sorted alphabetically; other modes keep the loader's order, which
        // matters for charts ranks.
        if (mode == TrackListMode.MyTracks) {
            listAdapter.setSortMode(EntityAdapter.SortMode.ALPHABETIC);
        }

        builder.listAdapter(listAdapter);

        // loading second stage
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second);

        triStateMergeAdapter = builder.build();

        // set the adapter to the listview
        setListAdapter(triStateMergeAdapter);

        // restore filter state
        if (!filterState.isEmpty()) {
            listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled,filterState.cachedEnabled);
        }
        // With focusable children disabled, taps reach onListItemClick instead of buttons inside
        // the rows.
        listView.setItemsCanFocus(false);
        bus.register(listAdapter);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated when the fragment is recreated.
        outState.putSerializable("filterState", filterState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get arguments
        final Bundle arguments = getArguments();

        // read parameters
        mode = (TrackListMode) arguments.getSerializable("ModeParam");
        // Child fragments survive recreation, so the tag check keeps a second header from being
        // added; the header class is named by "HeaderParam" and gets the same arguments bundle.
        if (arguments.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
            // preselect the header entry for this mode
            if(mode==TrackListMode.MyFavSongs)
                arguments.putInt("SelectedParam", 2);
            else if(mode==TrackListMode.MyCharts)
                arguments.putInt("SelectedParam", 5);
            final Fragment fragment = Fragment.instantiate(getActivity(), arguments.getString("HeaderParam"),
                                                           arguments);
            getChildFragmentManager()
            .beginTransaction()
            .add(fragment, "header")
            .commit();
        }
        // Artist mode fails fast here instead of later in onCreateLoader, which reads
        // "ArtistParam" without a check.
        if (mode == TrackListMode.Artist) {
            if (!arguments.containsKey("ArtistParam")) {
                throw new IllegalArgumentException("ARTIST_PARAM must be provided in artist mode");
            }
        }
        if (mode == TrackListMode.Container) {
            if (!arguments.containsKey("ContainerParam")) {
                throw new IllegalArgumentException("CONTAINER_PARAM must be provided in container mode");
            } else {
                tracksContainer = (TracksContainer) arguments.getSerializable("ContainerParam");
            }
        }
        // A saved state takes precedence over the initial all-false flags; onStart applies it when
        // it builds the adapter.
        if (savedInstanceState != null && savedInstanceState.containsKey("filterState")) {
            filterState.copyFrom((FilterState) savedInstanceState.getSerializable("filterState"));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Only Track rows are handled; header, state and shuffle rows return false, so the long
        // click is not consumed.
        final Object obj = parent.getItemAtPosition(position);
        boolean isHandled = false;
        if (obj instanceof Track) {
            // Placeholder chart rows open no dialog but still count as handled.
            if(! ((Track)obj).getTitle().equals("ChartsPlaceholder")) {
                // The dialog's track is taken from listAdapter by the row id, not by the merged
                // position.
                EntityDialogFragment.newInstance(listAdapter.getItem((int) id), tracksContainer).show(getMelratixBaseActivity());
            }
            isHandled = true;
        }
        return isHandled;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id, not the merged position, becomes the start index of playback.
        int tappedposition=(int)id;


        // Any runtime exception thrown while starting playback is logged, so such a tap has no
        // visible effect.
        try{tryOnListItemClick(l,position,tappedposition);}
        catch (RuntimeException T){Log.e("ProfileChartsFragment", "Could not start playback", T);}

    }


    /**
     * Without CanPlay permission only an AccessDeniedEvent is posted. A Track row plays unless its
     * token says it cannot, and the tagged shuffle row starts shuffled playback from a random
     * track.
     */
    public void tryOnListItemClick(ListView l, int position, int tappedposition) {
        if (!permissions.isAllowed(UserPermissions.CanPlay)) {
            bus.post(new AccessDeniedEvent(UserPermissions.CanPlay));
        } else {
            sm.setIsGenreRadioOn(false);
            final Object obj = l.getItemAtPosition(position);
            if (obj instanceof Track) {
                if(! ((Track)obj).getTitle().equals("ChartsPlaceholder")) {
                        final TrackToken trackToken = cachedTrackData.getTrackTokenFor
                                ((EntityObject) obj);
                        // A null token (no cached data) is treated as playable; only a token that
                        // exists and reports not playable shows the licence alert.
                        if (trackToken != null && !trackToken.isPlayable()) {
                            MyAlertDialogFragment.newInstance(R.string.license_unavailable_title, R.string.license_unavailable).show(getMelratixBaseActivity());
                        } else {
                            addToCurrentPlaylist(tappedposition);
                        }
                }
            } else if (obj instanceof View) {
                if (Objects.equal(((View) obj).getTag(R.integer.static_tag), "Shuffle")) {
                    if (getMelratixBaseActivity().isPlayerControllerBound()) {
                        // Nothing happens when the player controller is not bound or the list is
                        // empty. Example: with 25 tracks, nextInt gives a start index from 0 to
                        // 24.
                        final ImmutableList<Track> allEntities = listAdapter.getAllEntities();
                        final int size = allEntities.size();
                        if (size != 0) {
                            final int randomTrack = random.nextInt(size);
                            final PlayerController playerController = getMelratixBaseActivity().getPlayerController();
                            // ensure shuffle mode
                            playerController.setShuffle(true);
                            playerController.playTracks(allEntities, tracksContainer, randomTrack);
                            PlayerFragment.showPlayer(getMelratixBaseActivity());
                        }
                    }
                }
            }
        }
    }

    @Override
    public Loader<TwoStageListLoaderResult<Track>> onCreateLoader(int id, Bundle args) {
        // Needs triStateMergeAdapter from onStart; a restart through importFinished shows the
        // loading view again this way.
        triStateMergeAdapter.setLoading();

        Loader<TwoStageListLoaderResult<Track>> loader;
        // Container mode supports only albums and playlists; any other container type throws with
        // its type in the message.
        if (mode == TrackListMode.Container) {
            if (tracksContainer instanceof Album) {
                loader = TracksLoader.twoStageTracksLoader((Album) tracksContainer, getActivity(), cachedTrackData);
            } else if (tracksContainer instanceof Playlist) {
                loader = TracksLoader.twoStageSyncingTracksLoader((Playlist) tracksContainer, getActivity(), cachedTrackData);
            } else {
                throw new IllegalArgumentException("Unknown container type: "
                                                   + tracksContainer.getContainerType());
            }
        } else if (mode == TrackListMode.Charts) {
            loader = new ChartsLoader(getActivity(), cachedTrackData);
        } else if(mode==TrackListMode.MyCharts){
            // The three profile modes set the same static app state before choosing a loader.
            SidebarActivity.AppState=1;

            // The logged-in user's own data comes from the My* loaders, and another profile's data
            // from the User* loaders, which take currentProfile.
            if(currentProfile.isLoggedInUser)
             loader = new MyChartsLoader(getActivity(), cachedTrackData);
            else
             loader = new UserChartsLoader(getActivity(), cachedTrackData,currentProfile);
        }
        else if(mode==TrackListMode.MyFavSongs){
            SidebarActivity.AppState=1;

            if(currentProfile.isLoggedInUser)
                loader = new MyFavTracksLoader(getActivity(), cachedTrackData);
            else
                loader = new UserFavTracksLoader(getActivity(), cachedTrackData,currentProfile);
        }
        else if(mode==TrackListMode.PlayHistory){
            SidebarActivity.AppState=1;

            if(currentProfile.isLoggedInUser)
             loader = new HistoryLoader(getActivity(), cachedTrackData);
            else
             loader = new UserHistoryLoader(getActivity(), cachedTrackData,currentProfile);
        }
        else if(mode==TrackListMode.ArtistCharts){
            final Artist artist=(Artist)getArguments().getSerializable("ArtistParam");
            loader = new ArtistChartsLoader(getActivity(), artist, cachedTrackData);
        }
        else if(mode==TrackListMode.Artist){
            final Artist artist=(Artist)getArguments().getSerializable("ArtistParam");
            loader = new ArtistTracksLoader(artist, getActivity(), cachedTrackData);
        }else {
            // MyTracks and any other mode not listed above fall through to the my music loader.
            loader = new MyTracksLoader(getActivity(), cachedTrackData);
        }
        // Offline prefill: local data is shown at once and the loader is still returned, so its
        // result can overwrite this later. Charts, history and favourites loaders get no prefill.
        if (uiSettings.isOfflineModeActive()) {
            // only show downloaded songs
            final ImmutableList<Track> tracks = ImmutableList.copyOf(myMusicManager.getTracks());
            // warm up cache
            cachedTrackData.warmUpFor(tracks);
            // Artist mode shows all my music tracks, cut to downloaded ones only when
            // offlineModeEnabled is set.
            if (loader instanceof ArtistTracksLoader) {
                // artists, only show downloaded tracks
                if (offlineModeEnabled) {
                    listAdapter.replaceValues(downloadManager
                                              .getDownloadedEntities(tracks));
                } else {
                    listAdapter.replaceValues(tracks);
                }
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            } else if (loader instanceof TwoStageTrackListLoader) {
                // container, only show downloaded tracks
                try {
                    // get db tracks
                    final ImmutableList<Track> containerTracks = tracksDb
                                                        .getContainerTracks(tracksContainer);
                    // set downloaded tracks
                    listAdapter.replaceValues(downloadManager
                                              .getDownloadedEntities(containerTracks));
                    // set availability filter
                    setFilterState(new MyMusicPageFragment.FilterState(false,false,false,true));
                    // hide loading message
                    triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                } catch (DbException e) {
                }
            } else if (loader instanceof MyTracksLoader) {
                listAdapter.replaceValues(downloadManager
                                          .getDownloadedEntities(tracks));
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            } else if (loader instanceof ArtistChartsLoader) {
                // show all charts
                listAdapter.replaceValues(tracks);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Track>> optionalLoader,TwoStageListLoaderResult<Track> result) {
        // A failed result always shows the error view, whatever the loader. After that the first
        // matching instanceof branch wins, so the order of these checks decides a loader's
        // handling.
        if (result.isException()) {
            triStateMergeAdapter.setError();
        } else if (optionalLoader instanceof ArtistTracksLoader) {
            if (offlineModeEnabled) {
                // only show downloaded results
                listAdapter.replaceValues(downloadManager.getDownloadedEntities(result.data));
            } else {
                listAdapter.replaceValues(result.data);
            }
            triStateMergeAdapter.setLoaded(result.stage);
        }else if(optionalLoader instanceof MyChartsLoader){
            try {
             // Example: if the top chart track has 340 plays, total becomes 340; an empty list
             // throws IndexOutOfBoundsException, which sets total to 100.
             total=result.data.get(0).getPlayingsCount();
            }catch (Exception E){
                total=100;
            }
            listAdapter.replaceValues(result.data);
            // Chart and history results always count as Stage.Second, so the progress row goes
            // away after the first delivery.
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
        else if(optionalLoader instanceof UserChartsLoader){
            try {
                total=result.data.get(0).getPlayingsCount();
            }catch (Exception E){
                total=100;
            }

            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
        else if(optionalLoader instanceof HistoryLoader){
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
        else if(optionalLoader instanceof UserHistoryLoader){
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
        else if (optionalLoader instanceof TwoStageTrackListLoader) {
            // set availability filter
            setFilterState(new MyMusicPageFragment.FilterState(false, false,false,true));

            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        }  else if (optionalLoader instanceof MyTracksLoader) {

            final Activity activity = getActivity();
            // my music results are applied from a background thread that checks connectivity and
            // posts each adapter change to the UI thread.
            final Thread t = new Thread(){

                @Override
                public void run() {
                    Looper.prepare();

                    // Offline mode or lost connectivity limits the list to downloaded tracks.
                    if (offlineModeEnabled || !connectivity.isOnline()) {
                        // get offline tracks only
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProfileChartsFragment.this.listAdapter.replaceValues(
                                        ProfileChartsFragment.this.downloadManager.getDownloadedEntities(result.data));
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProfileChartsFragment.this.listAdapter.replaceValues(result.data);
                            }
                        });

                    }

                    // Posted after the value update, so from this thread it runs on the UI queue
                    // after the replace.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            triStateMergeAdapter.setLoaded(result.stage);
                        }
                    });

                }
            };

            t.start();

        } else if (optionalLoader instanceof MyFavTracksLoader) {
            // Same offline rule as for my music, but applied on the calling thread.
            if (offlineModeEnabled || !connectivity.isOnline()) {
                // get offline tracks only
                listAdapter.replaceValues(downloadManager.getDownloadedEntities(result.data));
            } else {
                listAdapter.replaceValues(result.data);
            }
            triStateMergeAdapter.setLoaded(result.stage);
        } else if (optionalLoader instanceof UserFavTracksLoader) {
            // Another user's favourites are shown unfiltered, whatever the connectivity.
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        } else if (optionalLoader instanceof ArtistChartsLoader) {
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        }
    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Track>> optionalLoader) {
    }

    /**
     * Update tracks when the content container changes
     * @param event		the changed container
     */
    @Subscribe
    public void playlistUpdated(PlaylistUpdatedEvent event) {
        // An equal but newer playlist instance replaces the stored one, so later playback and
        // dialogs use the updated object.
        if (Objects.equal(tracksContainer, event.playlist)) {
            tracksContainer = event.playlist;
        }
    }

    /**
     * Toggle offline mode when its changed
     * @param event 		the offline mode change
     */
    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
        // Only later load results are affected; the current list is not reloaded.
        offlineModeEnabled = event.active;
    }

    /**
     * Called when the tracks of my music change
     * @param event		the update event
     */
    @Subscribe
    public void myMusicUpdated(MyMusicUpdatedEvent event) {
        if (tracksContainer instanceof Playlist) {
            Playlist list=(Playlist)tracksContainer;
        }
    }

    /**
     * Restart music loader when we finished importing
     * @param event		the finished event
     */
    @Subscribe
    public void importFinished(ImportFinishedEvent event) {
        // restartLoader drops loader 0 and calls onCreateLoader again, which swaps the importing
        // view for the loading view.
        getLoaderManager().restartLoader(0, null, this);
    }
    
    /**
     * Plays the whole list, without placeholder rows, starting at currentTrackPosition; that index
     * is applied to the list after the placeholders are removed. Nothing happens when the player
     * controller is not bound.
     */
    private void addToCurrentPlaylist(int currentTrackPosition){

        MelratixBaseActivity2 melratixBaseActivity = getMelratixBaseActivity();
        if(melratixBaseActivity.isPlayerControllerBound())
        {
            Vector<Track> theTracks = new Vector<Track>();
            theTracks.clear();
            Iterator<Track> iter =listAdapter.getAllEntities().iterator();
            // skip placeholder rows
            while (iter.hasNext()) {
                Track ob = iter.next();
                // Both history and chart placeholder titles are dropped, so they are never handed
                // to the player.
                if(!ob.getTitle().equals("PlayHistoryPlaceholder") && !ob.getTitle().equals("ChartsPlaceholder"))
                    theTracks.add(ob);
            }

            ImmutableList<Track> ImmutableTracks =  ImmutableList.copyOf(theTracks);
            melratixBaseActivity.getPlayerController().playTracks(ImmutableTracks, tracksContainer, currentTrackPosition);
            // The player view is shown only after playTracks has been called.
            PlayerFragment.showPlayer(melratixBaseActivity);
        }
    }

}
