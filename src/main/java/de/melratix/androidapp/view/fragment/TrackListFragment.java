/*
 * Shows a scrollable list of tracks for one of the eight TrackListMode values chosen by the
 * "ModeParam" argument, such as an album or playlist, charts, play history, favourites or the
 * user's own music. onViewCreated and onActivityCreated read the mode and check the required
 * arguments, onStart wraps a new EntityAdapter in a TriStateMergeAdapter that switches between
 * loading, error, empty, importing and loaded views, and onResume starts loader 0. onCreateLoader
 * picks a loader by mode and, in offline mode, also fills the list at once from local data;
 * onLoadFinished routes each result by loader type into the adapter. Taps hand the visible tracks
 * to the activity's player controller, and in MyTracks mode a filter popup applies favourite,
 * download and cache flags plus a sort order and keeps them in the "filterstate_tracks"
 * preferences. Several static fields are shared by every instance and with SidebarActivity.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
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
import de.melratix.androidapp.view.util.PlaylistEditController;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import events.OfflineModeChangedEvent;

import java.util.Random;
import java.util.Vector;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

public class TrackListFragment extends MelratixDragSortListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Track>>, View.OnTouchListener, AdapterView.OnItemLongClickListener, MyMusicPageFragment, PlaylistEditController.PlaylistEditor {

    public static String TAG = "TrackListFragment";


    public int test = 0;

    /**
     * Injected dependencies; this class reads them but never assigns any of them.
     */
    @Inject
    DefaultMyMusicManager musicManager;
    @Inject
    TracksDb tracksDb;
    @Inject
    Connectivity connectivity;
    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    DownloadManager downloadManager;
    @Inject
    FavoritesManager favoritesManager;
    @Inject
    PermissionPolicy permissions;
    @Inject
    PlayerStateMachine sm;
    @Inject
    UiSettings uiSettings;
    /**
     * Used only to pick the random start index when the shuffle row is tapped.
     */
    @Inject
    Random random;
    /**
     * Separate from musicManager above: this one supplies the local track list for the offline
     * branch of onCreateLoader, while musicManager is asked only whether an import is running.
     */
    @Inject
    MyMusicManager myMusicManager;
    /**
     * Read only for the "chromecast_popup" flag in addToCurrentPlaylist, which decides whether the
     * stream-or-device dialog appears.
     */
    @Inject
    SharedPreferences sharedPreferences;
    /**
     * Set from "ContainerParam" in onActivityCreated, and only in Container mode, so it stays null
     * in every other mode. onStart runs after onActivityCreated and hands it to the adapter
     * builder; playback, the long-press dialog, edit-mode matching and the offline database query
     * all use it.
     */
    private TracksContainer tracksContainer;
    /**
     * Rebuilt in every onStart around the new listAdapter; its setLoading, setLoaded, setError and
     * setImporting calls decide which state view the list shows.
     */
    private TriStateMergeAdapter triStateMergeAdapter;
    /**
     * Read from "ModeParam" in onViewCreated, which runs before onActivityCreated, and read again
     * there, so both lifecycle paths see it before onStart chooses the display strategy.
     */
    private TrackListMode mode;
    /**
     * A new adapter is built in each onStart and registered on the bus there; onStop unregisters
     * that same object before the next onStart replaces it.
     */
    private EntityAdapter<Track> listAdapter;
    /**
     * Non-null only between startEditMode and cancelEditMode or commitEditMode; commitEditMode
     * passes it the reordered tracks.
     */
    private PlaylistEditController playlistEditController;
    /**
     * Changed only by OfflineModeChangedEvent and false until the first such event. It differs
     * from uiSettings.isOfflineModeActive(), which onResume and onCreateLoader check; this flag
     * decides whether loaded results are cut down to downloaded tracks.
     */
    private boolean offlineModeEnabled;

    /**
     * Working copy used by popupInit and its click listeners; each change is passed on to
     * setFilterState, which stores it in filterState below.
     */
    MyMusicPageFragment.FilterState filterstate;
    /**
     * Static, so every instance shares one popup and one arrow image; the latest MyTracks
     * onViewCreated replaces both.
     */
    public static PopupWindow filterPopupWindow;
    public static ImageView filterback;
    /**
     * Set to true in popupInit. While it is true, a scroll state change, a long press, a list tap
     * or another tap on the filter bar dismisses the filters through
     * SidebarActivity.DismissFilters.
     */
    public static boolean filtershowing = false;
    public static boolean PopupVisable = false;
    /**
     * Recomputed in onStart and onResume to mirror SidebarActivity.isdeeplinkguest.
     */
    public static boolean isShowingLogin = false;

    public static boolean shouldshowlogin = false;
    /**
     * Popup rows and their tick images, looked up again from layoutOfPopup each time popupInit
     * opens the popup.
     */
    ImageView ivFilterOfflineTick;
    ImageView ivFilterCachedTick;
    ImageView ivFilterFavouritedTick;
    ImageView ivFilterSortArtistTick;
    ImageView ivFilterSortTitleTick;

    LinearLayout linFilterBar, linFilterOffline, linFilterCached, linFilterFavourited, linFilterSortArtist, linFilterSortTitle;

    /**
     * Inflated once in onViewCreated, and only in MyTracks mode; popupInit reuses it on every
     * open.
     */
    View layoutOfPopup;

    /**
     * Factory for a Charts list whose activity title comes from the charts string.
     * Fragment.instantiate attaches the bundle as the fragment's arguments, which onViewCreated
     * and onActivityCreated read for "ModeParam" and onResume reads for "TitleParam"; the bundle
     * size of 2 matches the two entries.
     */
    public static TrackListFragment chartsFragment(Context context) {
        Bundle args = new Bundle(2);
        args.putSerializable("ModeParam", TrackListMode.Charts);
        args.putString("TitleParam", context.getString(R.string.tabs_charts_title));

        return (TrackListFragment) Fragment.instantiate(context, TrackListFragment.class.getName(), args);
    }



    @Override
    protected String getAnalyticsName() {
        // Joins the simple class name and the mode, for example "TrackListFragment-Charts". mode
        // must already have been read from the arguments, or the toString call on null throws.
        return String.format("%s-%s", this.getClass().getSimpleName(), mode.toString());
    }

    /**
     * Starts with all four flags false; onActivityCreated can overwrite it from saved instance
     * state and onSaveInstanceState writes it back.
     */
    public MyMusicPageFragment.FilterState filterState = new MyMusicPageFragment.FilterState(false, false, false, false);
    /**
     * getStoredFilterState returns a new object in both of its branches, so the null check always
     * passes and the stored values, or all false when nothing was stored, overwrite the field. The
     * field itself is returned rather than a copy, so callers share it with this fragment.
     */
    public MyMusicPageFragment.FilterState getFilterState() {
        MyMusicPageFragment.FilterState tempState = getStoredFilterState();
        if (tempState != null)
        {
            filterState.copyFrom(tempState);
        }
        return filterState;
    }
    /**
     * Null is ignored. Only MyTracks applies the flags and the sort to the adapter and saves the
     * state; every other mode clears the flags. listAdapter must already exist, which onStart
     * ensures.
     */
    public void setFilterState(FilterState filterState) {
        if (filterState != null) {
            // The field now refers to the caller's object, so later changes the caller makes to it
            // show up in onSaveInstanceState.
            this.filterState = filterState;

            if (mode == TrackListMode.MyTracks) {
                listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
                if (filterState.sortOrderArtist) {
                    listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_ARTIST_SORT);
                } else {
                    listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_NAME_SORT);
                }
                setStoredFilterState(filterState);
            } else {
                listAdapter.getFilter().setFilterFlags(false, false, false);
            }
        }
    }

    /**
     * Reads the private preferences file "filterstate_tracks" through the hosting activity, which
     * must be attached, or the getMelratixBaseActivity call fails. Every value defaults to false.
     */
    private MyMusicPageFragment.FilterState getStoredFilterState() {

        SharedPreferences sp = getMelratixBaseActivity().getSharedPreferences("filterstate_tracks",Context.MODE_PRIVATE);

        if (sp.getBoolean("filterStateStored", false)) {
            return new MyMusicPageFragment.FilterState(
                    sp.getBoolean("favoritesEnabled", false),
                    sp.getBoolean("downloadsEnabled", false),
                    sp.getBoolean("cachedEnabled", false),
                    sp.getBoolean("sortOrderArtist", false)
                    );
        } else {
            return new MyMusicPageFragment.FilterState(false, false, false, false);
        }
    }

    /**
     * Each key goes through its own editor and apply(); apply updates the in-memory preferences at
     * once and writes to disk in the background, so a getStoredFilterState right after this sees
     * all five new values.
     */
    private void setStoredFilterState(MyMusicPageFragment.FilterState filterState) {
        SharedPreferences sp = getMelratixBaseActivity().getSharedPreferences("filterstate_tracks",Context.MODE_PRIVATE);

        sp.edit().putBoolean("filterStateStored", true).apply();
        sp.edit().putBoolean("favoritesEnabled", filterState.favoritesEnabled).apply();
        sp.edit().putBoolean("downloadsEnabled", filterState.downloadsEnabled).apply();
        sp.edit().putBoolean("cachedEnabled", filterState.cachedEnabled).apply();
        sp.edit().putBoolean("sortOrderArtist", filterState.sortOrderArtist).apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guest deep-link sessions mark the login as showing; the same flag makes onListItemClick
        // and onItemLongClick ignore taps.
        if (SidebarActivity.isdeeplinkguest == true) {
            isShowingLogin = true;
        } else {
            isShowingLogin = false;
        }

        if (!uiSettings.isOfflineModeActive()) {
            // While an import runs, MyTracks shows only the importing view and starts no loader;
            // importFinished later restarts loader 0. initLoader reuses an existing loader with id
            // 0 and delivers its last result again instead of loading anew.
            if (mode == TrackListMode.MyTracks && musicManager.isImporting()) {
                triStateMergeAdapter.setImporting();
            } else {
                triStateMergeAdapter.setLoading();
                getLoaderManager().initLoader(0, null, this);
            }
            listAdapter.refreshStatuses();

            // The activity title from "TitleParam" is set only when offline mode is off.
            if (getArguments() != null && getArguments().getString("TitleParam") != null) {
                getActivity().setTitle(getArguments().getString("TitleParam"));
            }
        } else {
            // Offline mode always starts the loader too, but then cuts the current rows down to
            // downloaded tracks and marks the second stage loaded at once, so the list does not
            // wait for the loader.
            triStateMergeAdapter.setLoading();
            getLoaderManager().initLoader(0, null, this);
            listAdapter.refreshStatuses();

            // offline: show only the downloaded entries of the current list
            listAdapter.replaceValues(downloadManager.getDownloadedEntities(listAdapter.getAllEntities()));
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
    }

    @Override
    public void onStop() {
        // Pairs with the bus.register in onStart; the adapter is replaced on each onStart, so the
        // old one has to come off the bus first.
        bus.unregister(listAdapter);
        super.onStop();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed here because onViewCreated runs before onActivityCreated, where mode is set
        // again.
        this.mode = (TrackListMode) getArguments().getSerializable("ModeParam");
        // The filter bar and its popup exist only in MyTracks mode, so popupInit and the static
        // popup fields are only set up by a MyTracks list.
        if (mode == TrackListMode.MyTracks) {
            FrameLayout listHeaderContainer = (FrameLayout) view.findViewById(R.id.list_header);

            LayoutInflater localInflater = ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light);

            // listView is passed only for layout parameters; attachToRoot is false, and the view
            // is added to the header container further down.
            View filter = localInflater.inflate(R.layout.my_music_filter, listView, false);

            linFilterBar = (LinearLayout)filter.findViewById(R.id.linfilterbar);
            filterback = (ImageView)linFilterBar.findViewById(R.id.ivFilterBack);
            layoutOfPopup = localInflater.inflate(R.layout.filter_popup_layout, null);
            // The popup spans the full width and is as tall as its content.
            filterPopupWindow = new PopupWindow(layoutOfPopup,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            filterPopupWindow.setContentView(layoutOfPopup);


            // The arrow bitmap is drawn at 270 degrees while the popup is closed; popupInit
            // redraws it at 90 degrees when it opens.
            Bitmap bmp= BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
            filterback.setImageDrawable(getRotateDrawable(bmp, 270.0f));

            // A tap on the bar opens the popup, or dismisses the filters if they are already
            // showing.
            linFilterBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupInit();

                }
            });

            // The vertical wrapper is what gets added to the list_header container from the
            // inflated fragment view.
            LinearLayout lvHeader = new LinearLayout(getActivity());
            lvHeader.setOrientation(LinearLayout.VERTICAL);

            lvHeader.addView(filter);

            listHeaderContainer.addView(lvHeader);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (SidebarActivity.isdeeplinkguest == true) {
            isShowingLogin = true;
        } else {
            isShowingLogin = false;
        }

        // The merged list is assembled in order: an optional header, the first-stage state views,
        // the track adapter, then the second-stage loading row.
        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        Activity activity = getActivity();

        // add header if present
        Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        // Present only when "HeaderParam" made onActivityCreated add a child fragment under the
        // tag "header".
        if (headerFragment != null) {
            builder.header(headerFragment.getView());
        }

        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);

        // first stage
        builder.errorView(inflater.inflate(R.layout.error, null));
        builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
        builder.emptyView(inflater.inflate(R.layout.empty, null));
        builder.importingView(inflater.inflate(R.layout.importing, null));

        EntityAdapter.EntityDisplayStrategy<Track> displayStrategy;
        // Charts and MyFavSongs share the chart strategy; MyTracks, Container and PlayHistory all
        // end up with the plain track strategy.
        if (mode == TrackListMode.Charts) {
            displayStrategy = EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        } else if(mode == TrackListMode.MyFavSongs) {
            displayStrategy = EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        } else if(mode == TrackListMode.MyCharts) {
            displayStrategy = EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY2;
        } else if (mode == TrackListMode.ArtistCharts) {
            displayStrategy = EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY;
        } else if (mode == TrackListMode.PlayHistory) {
            displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
        } else if (mode == TrackListMode.Artist) {
            // The Artist list gets an extra static row tagged "Shuffle"; tryOnListItemClick
            // compares the row's tag with the same string to start shuffled playback.
            View shuffleRow = ViewUtils.createStaticEntityRow(activity, inflater, listView, R.string.shuffle, R.drawable.shuffle_dark, "Shuffle");
            builder.view(shuffleRow, true);
            displayStrategy = EntityDisplayStrategies.ARTIST_TRACKS_DISPLAY_STRATEGY;
        } else {
            displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
        }

        try {
            // When hightlightedTrack is null its getId call throws, and the catch builds the same
            // adapter without an id; any other builder failure also falls through to that second
            // build.
            listAdapter = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                    .tracksContainer(tracksContainer)
                    .downloadManager(downloadManager)
                    .cachedTrackData(cachedTrackData)
                    .favoritesManager(favoritesManager)
                    .id(hightlightedTrack.getId())
                    .build();
        } catch (Exception e) {
            listAdapter = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                    .tracksContainer(tracksContainer)
                    .downloadManager(downloadManager)
                    .cachedTrackData(cachedTrackData)
                    .favoritesManager(favoritesManager)
                    .build();
        }
        listAdapter.setDividerVisible(false);

        if (mode == TrackListMode.MyTracks) {
            // Only the MyTracks list is sorted alphabetically; other modes keep the adapter's
            // default order.
            listAdapter.setSortMode(EntityAdapter.SortMode.ALPHABETIC);
        }
        builder.listAdapter(listAdapter);

        // second stage
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second);

        triStateMergeAdapter = builder.build();
        // setItemsCanFocus(false) keeps focusable children inside rows from taking focus, so taps
        // reach onListItemClick and onItemLongClick.
        setListAdapter(triStateMergeAdapter);
        listView.setItemsCanFocus(false);

        // The adapter itself receives bus events while the fragment is started; onStop unregisters
        // it.
        bus.register(listAdapter);
        listView.setOnItemLongClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change while the filter popup is open dismisses it.
                if (filterPopupWindow != null)
                {
                    if (filtershowing == true)
                    {
                        SidebarActivity.DismissFilters(getActivity());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {


            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // FilterState is stored as Serializable under "filterState"; onActivityCreated copies it
        // back into the field when the key is present.
        outState.putSerializable("filterState", filterState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The profile is set from the arguments before any view exists; onCreateLoader later reads
        // currentProfile.isLoggedInUser to choose between the own-user and other-user loaders.
        setCurrentProfile(arguments);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();

        this.mode = (TrackListMode) arguments.getSerializable("ModeParam");

        // Analytics
        GoogleAnalytics mGa = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        // A new tracker with the app's analytics id is created on every onActivityCreated, and
        // exactly one screen-view hit is sent per call.
        Tracker t = mGa.newTracker(Main.GoogleAnalyticsID);


        // Each of the eight modes maps to a fixed screen name; a Container list is named by
        // checking whether tracksContainer is a Playlist at this point.
        switch (mode) {
            case Container:

                if (tracksContainer instanceof Playlist) {
                    t.setScreenName("Playlist Tracks");
                } else {
                    t.setScreenName("Album Tracks");
                }
                break;
            case MyTracks:
                t.setScreenName("My Tracks");
                break;

            case Charts:
                t.setScreenName("Charts");
                break;

            case ArtistCharts:
                t.setScreenName("Artist Charts");
                break;

            case Artist:
                t.setScreenName("All Artist Tracks");
                break;

            case MyCharts:
                t.setScreenName("My Charts");
                break;

            case PlayHistory:
                t.setScreenName("My Play History");
                break;

            case MyFavSongs:
                t.setScreenName("My Favourite Tracks - Profile Pages");
                break;

            default:
                t.setScreenName("Tracks");
        }


        // Advertising-id collection is turned on only when the Main flag equals 1.
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1)
            t.enableAdvertisingIdCollection(true);

        // Send AppView
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The tag check stops a second header being added when the fragment is recreated and its
        // child fragments come back. The header class name comes from "HeaderParam" and it gets
        // the same arguments bundle; it is added without a container, and onStart puts its view
        // into the merged list.
        if (arguments.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
            Fragment headerFragment = Fragment.instantiate(getActivity(), arguments.getString("HeaderParam"), arguments);
            getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
        }

        // requirements
        if ((mode == TrackListMode.Artist) && !arguments.containsKey("ArtistParam")) {
            throw new IllegalArgumentException("ARTIST_PARAM"
                    + " must be provided in artist mode");
        }

        if ((mode == TrackListMode.Container)) {
            if (!arguments.containsKey("ContainerParam")) {
                throw new IllegalArgumentException("CONTAINER_PARAM"
                        + " must be provided in container mode");
            }
            // Only Container mode sets tracksContainer here, before onStart builds the adapter
            // with it.
            this.tracksContainer = (TracksContainer) arguments.getSerializable("ContainerParam");
        }

        // Nothing happens on a fresh start or when no filter state was saved; otherwise the saved
        // values are copied into the existing filterState object.
        if (savedInstanceState == null || savedInstanceState.containsKey("filterState") == false) {
        } else {
            filterState.copyFrom((MyMusicPageFragment.FilterState) savedInstanceState.getSerializable("filterState"));
        }



    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        boolean result = false;

        // A long press first closes an open filter popup, then may still open the dialog.
        if (filterPopupWindow != null)
        {
            if (filtershowing == true)
            {
                SidebarActivity.DismissFilters(getActivity());
            }
        }

        // Guests and lists in edit mode never get the track dialog; header and state rows are
        // skipped by the Track check.
        if (SidebarActivity.isdeeplinkguest == false)
        {
            if(isEditMode() == false ) {
                Object obj = adapterView.getItemAtPosition(position);

                if (obj instanceof Track) {
                    // The row id, not the position, indexes listAdapter here, so the code treats
                    // the merged list's id as the index inside the track adapter.
                    EntityDialogFragment.newInstance(listAdapter.getItem((int) id), tracksContainer).show(getMelratixBaseActivity());
                    result = true;
                }
            }
        }

        // true only when the dialog was shown; otherwise the long press is left unconsumed.
        return result;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        int itemId = (int) id;

        // While the popup is open a tap only closes it and plays nothing.
        if (filterPopupWindow != null && filtershowing == true)
        {
            SidebarActivity.DismissFilters(getActivity());
        } else {

            if (SidebarActivity.isdeeplinkguest == false) {
                // Any Throwable from starting playback is swallowed, so a failed tap leaves the
                // list unchanged instead of ending the activity.
                try {
                    tryOnListItemClick(listView, position, itemId);
                } catch (Throwable t) {

                }
            }
        }
    }

   /**
    * Static and shared: onStart passes its id to the adapter, and onLoadFinished scrolls to it in
    * a TwoStageTrackListLoader result and then clears it, so it takes effect once.
    */
   public static  Track hightlightedTrack;
    /**
     * id is the index into listAdapter passed down from onListItemClick and becomes the playback
     * start position. Without the CanPlay permission an AccessDeniedEvent is posted and nothing
     * plays.
     */
    public void tryOnListItemClick(ListView listView, int position, int id) {
        if (!isEditMode()) {
            if (!permissions.isAllowed(UserPermissions.CanPlay)) {
                bus.post(new AccessDeniedEvent(UserPermissions.CanPlay));
            } else {
                sm.setIsGenreRadioOn(false);
                Object obj = listView.getItemAtPosition(position);
                if (obj instanceof Track) {

                    Track track = (Track) obj;
                    TrackToken token = cachedTrackData.getTrackTokenFor(track);
                    // A null token does not block playback; only a token that exists and reports
                    // not playable shows the licence dialog.
                    if (token != null && !token.isPlayable()) {
                        MyAlertDialogFragment.newInstance(R.string.license_unavailable_title, R.string.license_unavailable).show(getMelratixBaseActivity());
                    } else {
                        addToCurrentPlaylist(id);
                    }
                } else if (obj instanceof View) {
                    // Objects.equal also copes with a row view that has no tag.
                    if (Objects.equal(((View) obj).getTag(R.integer.static_tag), "Shuffle")) {
                        if (getMelratixBaseActivity().isPlayerControllerBound()) {
                            ImmutableList<Track> allTracks = listAdapter.getAllEntities();

                            // An empty list returns before nextInt, which would throw for a bound
                            // of 0.
                            int totalSize = allTracks.size();
                            if (totalSize == 0) {
                                return;
                            }
                            // start playing at a random index
                            int startIndex = random.nextInt(totalSize);
                            // Playback starts only while the player controller is bound; otherwise
                            // the tap does nothing.
                            PlayerController playerController = getMelratixBaseActivity().getPlayerController();
                            playerController.setShuffle(true);
                            playerController.playTracks(allTracks, tracksContainer, startIndex);
                            PlayerFragment.showPlayer(getMelratixBaseActivity());
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when LoaderManager needs a new loader, on the first initLoader or after
     * restartLoader, so the loading view is shown right here.
     */
    @Override
    public Loader<TwoStageListLoaderResult<Track>> onCreateLoader(int id, Bundle args) {

        triStateMergeAdapter.setLoading();

        Loader<TwoStageListLoaderResult<Track>> tracksLoader;

        // A Container list must hold an Album or a Playlist; any other container type throws.
        if (mode == TrackListMode.Container) {
            if (tracksContainer instanceof Album) {
                tracksLoader = TracksLoader.twoStageTracksLoader((Album) tracksContainer, getActivity(),
                        cachedTrackData);
            } else if (tracksContainer instanceof Playlist) {
                tracksLoader = TracksLoader.twoStageSyncingTracksLoader((Playlist) tracksContainer, getActivity(),
                        cachedTrackData);
            } else {
                throw new IllegalArgumentException("Unknown container type: " + tracksContainer.getContainerType());
            }
        } else if (mode == TrackListMode.Charts) {
            tracksLoader = new ChartsLoader(getActivity(), cachedTrackData);
        } else if (mode == TrackListMode.MyCharts) {
            // SidebarActivity.AppState is set to 1 for the MyCharts and MyFavSongs lists only.
            SidebarActivity.AppState = 1;
            // Logged-in profiles use the own-user loaders; any other profile is passed to the User
            // loaders.
            if (currentProfile.isLoggedInUser) {
                tracksLoader = new MyChartsLoader(getActivity(), cachedTrackData);
            } else {
                tracksLoader = new UserChartsLoader(getActivity(), cachedTrackData, currentProfile);
            }
        }   else if (mode == TrackListMode.MyFavSongs) {
            SidebarActivity.AppState = 1;
            if (currentProfile.isLoggedInUser) {
                tracksLoader = new MyFavTracksLoader(getActivity(), cachedTrackData);
            } else {
                tracksLoader = new UserFavTracksLoader(getActivity(), cachedTrackData, currentProfile);
            }
        } else if (mode == TrackListMode.PlayHistory) {
            if (currentProfile.isLoggedInUser) {
                tracksLoader = new HistoryLoader(getActivity(), cachedTrackData);
            } else {
                tracksLoader = new UserHistoryLoader(getActivity(), cachedTrackData, currentProfile);
            }
        } else if (mode == TrackListMode.ArtistCharts) {
            Artist artist = (Artist) getArguments().getSerializable("ArtistParam");
            tracksLoader = new ArtistChartsLoader(getActivity(), artist, cachedTrackData);
        } else if (mode == TrackListMode.Artist) {
            Artist artist = (Artist) getArguments().getSerializable("ArtistParam");
            tracksLoader = new ArtistTracksLoader(artist, getActivity(), cachedTrackData);
        }
        else {
            tracksLoader = new MyTracksLoader(getActivity(), cachedTrackData);
        }

        // The loader is still returned and run in offline mode; these branches only put local data
        // on screen at once, and onLoadFinished may replace it later. The first matching loader
        // type wins, and loaders of any other type get nothing here.
        if (uiSettings.isOfflineModeActive()) {

            ImmutableList<Track> tracks = ImmutableList.copyOf(myMusicManager.getTracks());
            // The local track list is given to warmUpFor before any branch uses it.
            cachedTrackData.warmUpFor(tracks);
            if (tracksLoader instanceof ArtistTracksLoader) {

                // The artist list is filled from all local tracks, cut down to downloaded ones
                // only when offlineModeEnabled is set.
                if (offlineModeEnabled) {
                    listAdapter.replaceValues(downloadManager.getDownloadedEntities(tracks));
                } else {
                    listAdapter.replaceValues(tracks);
                }
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

            } else if (tracksLoader instanceof TwoStageTrackListLoader) {
                try {

                    // Container tracks come from the local database and are cut down to downloaded
                    // ones; a DbException is swallowed and leaves the loading view in place.
                    listAdapter.replaceValues(downloadManager.getDownloadedEntities(tracksDb.getContainerTracks(tracksContainer)));

                    // Outside MyTracks this call only clears the adapter's filter flags.
                    setFilterState(new FilterState(false, false, false, true));
                    triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

                } catch (DbException e1) {

                }
            } else if (tracksLoader instanceof MyTracksLoader) {
                listAdapter.replaceValues(downloadManager.getDownloadedEntities(tracks));
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

            } else if (tracksLoader instanceof ArtistChartsLoader) {
                // The artist charts list gets every local track, with no download check.
                listAdapter.replaceValues(tracks);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            }
        }
        return tracksLoader;
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Track>> optionalLoader, final TwoStageListLoaderResult<Track> result) {
        // A failed result shows the error view and leaves the adapter's rows untouched.
        if (result.isException()) {
            triStateMergeAdapter.setError();
        } else if (optionalLoader instanceof ArtistTracksLoader) {
            if (offlineModeEnabled) {
                listAdapter.replaceValues(downloadManager.getDownloadedEntities(result.data));
            } else {
                listAdapter.replaceValues(result.data);
            }
            triStateMergeAdapter.setLoaded(result.stage);

        } else if (optionalLoader instanceof MyChartsLoader) {

            listAdapter.replaceValues(result.data);
            // The chart and history branches mark the second stage loaded whatever result.stage
            // says, so even a first-stage result ends their loading.
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

        }  else if (optionalLoader instanceof UserChartsLoader) {

            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

        } else if (optionalLoader instanceof HistoryLoader) {

            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

        }else if (optionalLoader instanceof UserHistoryLoader) {

            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

        } else if (optionalLoader instanceof TwoStageTrackListLoader) {

            // Outside MyTracks, setFilterState only clears the adapter filter; the stored filter
            // shared with the MyTracks list stays as it is.
            setFilterState(new FilterState(false, false, false, true));
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
            try {
                for (Track track : result.data) {

                    // The highlight is applied once: after the match it is cleared, and the null
                    // check skips the rest of the loop. The +1 offsets the row in the merged list,
                    // so a track at data index 3 selects row 4.
                    if (hightlightedTrack != null && track.getId() == hightlightedTrack.getId()) {

                        listView.setSelection(result.data.indexOf(hightlightedTrack)+1);
                        hightlightedTrack = null;
                    }
                }
            } catch (Exception e) {

            }
        } else if (optionalLoader instanceof MyTracksLoader) {
            final Activity activity = getActivity();
            // The connectivity check runs on a separate thread and every UI change is posted back
            // with runOnUiThread. The activity is captured before the thread starts.
            Thread onlineCheckThread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();

                    // With offline mode off and a connection, the full result is shown; otherwise
                    // only its downloaded tracks.
                    if (!offlineModeEnabled && connectivity.isOnline()) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listAdapter.replaceValues(result.data);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listAdapter.replaceValues(downloadManager.getDownloadedEntities(result.data));
                            }
                        });
                    }

                    // Posted after the replaceValues task, so the UI thread runs the two in order
                    // and the stored filter and sort are applied to the new rows.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            triStateMergeAdapter.setLoaded(result.stage);
                            // A detached fragment has no activity to hold the stored filter.
                            if (getActivity() == null) return;
                            // getFilterState reloads the stored MyTracks filter, and
                            // setFilterState applies it to the adapter and saves it again.
                            setFilterState(getFilterState());
                        }
                    });
                }
            };
            onlineCheckThread.start();
        } else if (optionalLoader instanceof MyFavTracksLoader) {
            // Unlike the MyTracks branch, this connectivity check runs directly on the thread that
            // delivered the result.
            if (!offlineModeEnabled && connectivity.isOnline()) {
                listAdapter.replaceValues(result.data);
            } else {
                listAdapter.replaceValues(downloadManager.getDownloadedEntities(result.data));
            }
            triStateMergeAdapter.setLoaded(result.stage);
        } else if (optionalLoader instanceof UserFavTracksLoader) {
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        } else if (optionalLoader instanceof ArtistChartsLoader) {
            listAdapter.replaceValues(result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        }

    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Track>> arg0) {


    }

    @Subscribe
    public void playlistUpdated(PlaylistUpdatedEvent event) {
        // Objects.equal compares by equals, so an updated playlist that is equal to the shown one
        // replaces it and later playback or edits use the new instance.
        if (Objects.equal(tracksContainer, event.playlist)) {
            tracksContainer = event.playlist;
        }
    }

    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
        // Only the flag changes; the shown rows are not reloaded and the new value applies to the
        // next load result.
        offlineModeEnabled = event.active;
    }

    @Subscribe
    public void myMusicUpdated(MyMusicUpdatedEvent event) {
        if (tracksContainer instanceof Playlist) {
            tracksContainer = (Playlist) tracksContainer;
        }
    }

    @Subscribe
    public void registerEditModeInterest(PlaylistEditController.RegisterEditModeInterestEvent event) {
        // This fragment joins edit mode only for the playlist it is showing.
        if (Objects.equal(tracksContainer, event.playlistEditController.playlist)) {
            event.playlistEditController.registerEditModeInterest(this);
        }
    }

    @Subscribe
    public void importFinished(ImportFinishedEvent event) {
        // restartLoader drops the current loader 0 and creates a new one through onCreateLoader,
        // which replaces the importing view that onResume showed with the loading view.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean shouldStartEditMode() {
        boolean result = false;
        // Editing is allowed only after the second stage has loaded, so a partly loaded playlist
        // cannot be reordered; in any other state a toast explains why and false is returned.
        if (triStateMergeAdapter.getAdapterState() != TriStateMergeAdapter.AdapterState.SecondLoaded) {
            Toast.makeText(getActivity(), getString(R.string.cannot_edit_not_loaded_playlist), Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void startEditMode(PlaylistEditController playlistEditController) {      
    	setEditMode(true);
    
    	// The adapter's edit-mode controller must be taken before enableEditMode is called on it;
    	// cancelEditMode and commitEditMode rely on it being set.
    	this.editModeController = listAdapter.getEditModeController();
        
        this.playlistEditController = playlistEditController;
        
        // Fast scroll is turned off while dragging is on; cancelEditMode and commitEditMode turn
        // it back on.
        listView.setFastScrollEnabled(false);
        editModeController.enableEditMode(true, true);
        listView.setDragEnabled(true);
    }

    @Override
    public void cancelEditMode() {
        listView.setFastScrollEnabled(true);
        // Calling this without an earlier startEditMode fails, because editModeController is only
        // set there.
        editModeController.abort();
        listView.setDragEnabled(false);
        setEditMode(false);
        editModeController = null;
        playlistEditController = null;
    }

    @Override
    public void commitEditMode() {
        // The adapter's current order is handed to the playlist controller before
        // editModeController.commit runs; both controllers are cleared at the end, so commit needs
        // a preceding startEditMode.
        playlistEditController.setUpdatedTracks(listAdapter.getAllEntities());
        listView.setFastScrollEnabled(true);
        editModeController.commit();
        listView.setDragEnabled(false);
        setEditMode(false);
        editModeController = null;
        playlistEditController = null;
    }

    private void addToCurrentPlaylist(final int currentTrackPosition) {

        final MelratixBaseActivity2 melratixBaseActivity2 = getMelratixBaseActivity();

        // Nothing plays while the player controller is unbound.
        if (melratixBaseActivity2.isPlayerControllerBound()) {
            final Vector<Track> theTracks = new Vector<Track>();
            theTracks.clear();
            for (Track t : listAdapter.getAllEntities()) {
                // Rows whose titles are the history, charts and filter placeholders are left out
                // of the queue.
                if (!t.getTitle().equals("PlayHistoryPlaceholder") && !t.getTitle().equals("ChartsPlaceholder") && !t.getTitle().equals("Track Filter...")) {
                    theTracks.add(t);
                }
            }

            // Before SidebarActivity.applicationStarted is set, playback starts at once with no
            // offline-URL check.
            if (SidebarActivity.applicationStarted == false) {
                ImmutableList<Track> ImmutableTracks = ImmutableList.copyOf(theTracks);
                melratixBaseActivity2.getPlayerController().playTracks(ImmutableTracks, tracksContainer, currentTrackPosition);
                PlayerFragment.showPlayer(melratixBaseActivity2);
            } else {

                final ImmutableList<Track> tracks = ImmutableList.copyOf(theTracks);

                // currentTrackPosition indexes the placeholder-free list; an index past its end
                // throws here, and onListItemClick swallows that.
                String OfflineUrl = downloadManager.generateUrlForTrack(theTracks.get(currentTrackPosition));

                if (OfflineUrl != null) {
                    // The dialog appears only while the "chromecast_popup" preference is false;
                    // once it is true, or when there is no offline URL, playback starts directly.
                    if (sharedPreferences.getBoolean("chromecast_popup", false) == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getMelratixBaseActivity());

                        builder.setTitle("Chromecast offline");
                        builder.setMessage("Unfortunately Chromecast does not support the playback of offline content.\n\nIt is still possible to stream the track, however this will use data.");
                        builder.setPositiveButton("Stream", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImmutableList<Track> ImmutableTracks = ImmutableList.copyOf(tracks);
                                melratixBaseActivity2.getPlayerController().playTracks(ImmutableTracks, tracksContainer, currentTrackPosition);
                                PlayerFragment.showPlayer(melratixBaseActivity2);
                            }
                        });

                        // The device option sets SidebarActivity.playOnDevice before starting
                        // playback; the stream option starts playback without setting it.
                        builder.setNeutralButton("Play on Device", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SidebarActivity.playOnDevice = true;
                                ImmutableList<Track> ImmutableTracks = ImmutableList.copyOf(tracks);
                                melratixBaseActivity2.getPlayerController().playTracks(ImmutableTracks, tracksContainer, currentTrackPosition);
                                PlayerFragment.showPlayer(melratixBaseActivity2);
                            }
                        });

                        // Cancel only closes the dialog and plays nothing.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing - cancel
                            }
                        });

                        AlertDialog dialog = builder.create();

                        dialog.show();
                    } else {
                        ImmutableList<Track> ImmutableTracks = ImmutableList.copyOf(theTracks);
                        melratixBaseActivity2.getPlayerController().playTracks(ImmutableTracks, tracksContainer, currentTrackPosition);
                        PlayerFragment.showPlayer(melratixBaseActivity2);
                    }
                } else {
                    ImmutableList<Track> ImmutableTracks = ImmutableList.copyOf(theTracks);
                    melratixBaseActivity2.getPlayerController().playTracks(ImmutableTracks, tracksContainer, currentTrackPosition);
                    PlayerFragment.showPlayer(melratixBaseActivity2);

                }
            }
        }
    }

    // draws the bitmap rotated by the given angle around its centre
    Drawable getRotateDrawable(final Bitmap b, final float angle) {
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), b) {
            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                // The pivot uses integer halves, so a 51 by 40 bitmap turns around (25, 20); save
                // and restore keep the rotation from affecting later drawing on the same canvas.
                canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return drawable;
    }

    /**
     * Opens the popup when it is not showing, otherwise asks SidebarActivity to dismiss the
     * filters. The filter bar that calls this exists only in MyTracks mode, so every
     * setFilterState call here also stores the change.
     */
    public void popupInit() {
        if (filtershowing == false) {
            filtershowing = true;

            // Takes the stored state, so the popup starts from the last saved flags rather than
            // from unsaved in-memory changes.
            filterstate = getFilterState();
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
            filterback.setImageDrawable(getRotateDrawable(bmp, 90.0f));
            filterPopupWindow.showAsDropDown(linFilterBar, 0, 0);



            linFilterOffline = (LinearLayout)layoutOfPopup.findViewById(R.id.lin_filter_offline);
            linFilterCached = (LinearLayout)layoutOfPopup.findViewById(R.id.lin_filter_cached);
            linFilterFavourited = (LinearLayout)layoutOfPopup.findViewById(R.id.lin_filter_favourited);
            linFilterSortArtist = (LinearLayout)layoutOfPopup.findViewById(R.id.lin_filter_sort_artist);
            linFilterSortTitle = (LinearLayout)layoutOfPopup.findViewById(R.id.lin_filter_sort_title);

            ivFilterOfflineTick = (ImageView)layoutOfPopup.findViewById(R.id.iv_filter_offline_tick);
            ivFilterCachedTick = (ImageView)layoutOfPopup.findViewById(R.id.iv_filter_cached_tick);
            ivFilterFavouritedTick = (ImageView)layoutOfPopup.findViewById(R.id.iv_filter_favourited_tick);
            ivFilterSortArtistTick = (ImageView)layoutOfPopup.findViewById(R.id.iv_filter_sort_artist_tick);
            ivFilterSortTitleTick = (ImageView)layoutOfPopup.findViewById(R.id.iv_filter_sort_title_tick);

            // Ticks are only made visible here for enabled flags; the listeners below hide them
            // again when a flag is turned off.
            if (filterstate.downloadsEnabled) {
                ivFilterOfflineTick.setVisibility(View.VISIBLE);
            }

            if (filterstate.cachedEnabled) {
                ivFilterCachedTick.setVisibility(View.VISIBLE);
            }
            if (filterstate.favoritesEnabled) {
                ivFilterFavouritedTick.setVisibility(View.VISIBLE);
            }

            // Both sort ticks are set so exactly one shows, and the state is rebuilt with the same
            // four values before being applied.
            if (filterstate.sortOrderArtist) {
                filterstate = new FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, true);
                ivFilterSortTitleTick.setVisibility(View.INVISIBLE);
                ivFilterSortArtistTick.setVisibility(View.VISIBLE);
            } else {
                filterstate = new FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, false);
                ivFilterSortArtistTick.setVisibility(View.INVISIBLE);
                ivFilterSortTitleTick.setVisibility(View.VISIBLE);
            }

            setFilterState(filterstate);

            linFilterOffline.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each flag row flips its own flag, updates its tick and the adapter's filter
                    // flags, then builds a new state with the other three values unchanged and
                    // applies and stores it through setFilterState.
                    if (filterstate.downloadsEnabled) {
                        ivFilterOfflineTick.setVisibility(View.INVISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, false, filterstate.cachedEnabled);
                        filterstate = new FilterState(filterstate.favoritesEnabled, false, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    } else {
                        ivFilterOfflineTick.setVisibility(View.VISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, true, filterstate.cachedEnabled);
                        filterstate = new FilterState(filterstate.favoritesEnabled, true, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    }
                    setFilterState(filterstate);
                }
            });

            linFilterCached.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (filterstate.cachedEnabled) {
                        ivFilterCachedTick.setVisibility(View.INVISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, filterstate.downloadsEnabled, false);
                        filterstate = new FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, false, filterstate.sortOrderArtist);
                    } else {
                        ivFilterCachedTick.setVisibility(View.VISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, filterstate.downloadsEnabled, true);
                        filterstate = new FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, true, filterstate.sortOrderArtist);
                    }
                    setFilterState(filterstate);
                }
            });


            linFilterFavourited.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (filterstate.favoritesEnabled) {
                        ivFilterFavouritedTick.setVisibility(View.INVISIBLE);
                        listAdapter.getFilter().setFilterFlags(false, filterstate.downloadsEnabled, filterstate.cachedEnabled);
                        filterstate = new FilterState(false, filterstate.downloadsEnabled, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    } else {
                        ivFilterFavouritedTick.setVisibility(View.VISIBLE);
                        listAdapter.getFilter().setFilterFlags(true, filterstate.downloadsEnabled, filterstate.cachedEnabled);
                        filterstate = new FilterState(true, filterstate.downloadsEnabled, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    }
                    setFilterState(filterstate);
                }
            });

            linFilterSortArtist.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Choosing the sort that is already active changes nothing, but the state is
                    // still applied and stored again.
                    if (filterstate.sortOrderArtist == false) {
                        ivFilterSortArtistTick.setVisibility(View.VISIBLE);
                        ivFilterSortTitleTick.setVisibility(View.INVISIBLE);
                        filterstate = new FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, true);
                        listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_ARTIST_SORT);
                    }
                    setFilterState(filterstate);
                }
            });

            linFilterSortTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (filterstate.sortOrderArtist) {
                        ivFilterSortTitleTick.setVisibility(View.VISIBLE);
                        ivFilterSortArtistTick.setVisibility(View.INVISIBLE);
                        filterstate = new FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, false);
                        listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_NAME_SORT);
                    }
                    setFilterState(filterstate);
                }
            });

        } else {
            SidebarActivity.DismissFilters(getActivity());
        }

    }

    /**
     * Consumes every touch event it is given and returns true for every action, including
     * ACTION_DOWN and ACTION_UP.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        switch (arg1.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                return true;
        }
        return true;
    }

    /**
     * The mode is passed as a Serializable under "ModeParam" and decides the loader, the display
     * strategy, the analytics screen name and whether the filter bar exists.
     */
    public enum TrackListMode {

        Container, MyTracks, Charts, ArtistCharts, Artist, MyCharts, PlayHistory, MyFavSongs
    }


}
