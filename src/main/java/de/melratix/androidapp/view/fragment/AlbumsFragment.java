/*
 * Shows a list of albums in one of three modes (an artist's albums, the user's own albums, or
 * favourite albums), built from a TriStateMergeAdapter that wraps an EntityAdapter together with
 * empty, loading, error and importing views. onStart rebuilds both adapters, and onResume relies
 * on them: it either fills the list straight from local data in offline mode or starts loader 0,
 * whose result reaches onLoadFinished. onLoadFinished replaces the list and reapplies the stored
 * filter. In MyAlbums mode a filter bar opens a popup whose rows toggle the favourite, downloaded
 * and cached filters and switch between artist and title sort. Each choice goes through
 * setFilterState, which applies it to the adapter and saves it to SharedPreferences; the popup
 * fields are static and so shared by every instance of the class.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import caching.CachedTrackData;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.melratix.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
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

import settings.UiSettings;

/**
 * Serves as loader callback for the album list and as long-press listener for its rows, and takes
 * part in the my-music pages through MyMusicPageFragment.
 */
public class AlbumsFragment extends MelratixListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Album>>, AdapterView.OnItemLongClickListener, MyMusicPageFragment {
    public static final String ARTIST_PARAM = "ArtistParam";
    public static final String TITLE_PARAM = "TitleParam";
    public static final String HEADER_PARAM = "HeaderParam";
    public static final String MODE_PARAM = "ModeParam";
    /**
     * Key under which onSaveInstanceState stores filterState and onActivityCreated reads it back.
     */
    private static final String FILTER_STATE_PARAM = "filterState";
    /**
     * Name of the private SharedPreferences file that holds the persisted filter and sort choice;
     * every instance and every mode reads and writes the same file.
     */
    private static final String FILTER_STATE_SHAREDPREF_LOCATION = "filterstate_albums";
    protected TriStateMergeAdapter triStateMergeAdapter;
    protected EntityAdapter<Album> listAdapter;
    /**
     * Static, so one popup is shared by all instances; onDestroyView releases it only if it still
     * holds this instance's layout.
     */
    public static PopupWindow filterPopupWindow;
    /**
     * Set to true when popupInit opens the popup; click, long-press and scroll handlers check it
     * to dismiss the popup instead of acting.
     */
    public static boolean filtershowing = false;
    public static String TAG = "AlbumsFragment";
    /**
     * Working copy edited by the popup rows; each row replaces it with a new FilterState and then
     * passes it to setFilterState.
     */
    MyMusicPageFragment.FilterState filterstate;
    /**
     * Copied from SidebarActivity.isdeeplinkguest in onActivityCreated and onResume; while true,
     * taps and long presses on album rows open nothing.
     */
    public static boolean isShowingLogin = false;
    /**
     * Taken from the arguments in onCreate or from the albumsMode XML attribute in onInflate; it
     * picks the loader, the offline branch and whether a filter bar is built.
     */
    private Mode mode;
    /**
     * Updated only by offlineModeChanged events and read by onLoadFinished; it starts false, so
     * results are unfiltered until such an event arrives.
     */
    private boolean offlineModeEnabled;
    /**
     * Filter and sort state currently applied; starts with every flag false and is reloaded from
     * SharedPreferences by getFilterState.
     */
    public FilterState filterState = new FilterState(false, false, false, false);
    View layoutOfPopup;
    LinearLayout linFilterOffline;
    LinearLayout linFilterCached;
    LinearLayout linFilterFavourited;
    LinearLayout linFilterSortArtist;
    LinearLayout linFilterSortTitle;
    public static ImageView filterback;
    ImageView ivFilterOfflineTick;
    ImageView ivFilterCachedTick;
    ImageView ivFilterFavouritedTick;
    ImageView ivFilterSortArtistTick;
    ImageView ivFilterSortTitleTick;
    LinearLayout linFilterBar;
    /**
     * The id of each mode is the integer value the albumsMode XML attribute uses, as read by
     * onInflate.
     */
    public enum Mode {
        ArtistAlbums(0),
        MyAlbums(1),
        MyFavAlbums(2);
        public final int id;

        Mode(int id) {
            this.id = id;
        }

        /**
         * Maps only 0, 1 and 2; any other id, for example 3 from a bad layout attribute, throws
         * IllegalArgumentException.
         */
        public static Mode fromId(int id) {
            switch (id) {
                case 0:
                    return ArtistAlbums;
                case 1:
                    return MyAlbums;
                case 2:
                    return MyFavAlbums;
            }
            throw new IllegalArgumentException();
        }
    }
    @Inject UiSettings uiSettings;
    @Inject DefaultMyMusicManager musicManager;
    @Inject MyMusicManager myMusicManager;
    @Inject FavoritesManager favoritesManager;
    @Inject
    DownloadDb downloadDb;
    @Inject
    DownloadManager downloadManager;
    @Inject
    CachedTrackData cachedTrackData;

    /**
     * Builds an ArtistAlbums fragment whose arguments carry the artist, the artist's name as title
     * and the ArtistHeaderFragment class name, which onActivityCreated instantiates as the list
     * header with this same bundle.
     */
    public static AlbumsFragment artistAlbumsFragment(Context context, Artist artist){
        Bundle bundle = new Bundle(6);
        bundle.putSerializable(MODE_PARAM, Mode.ArtistAlbums);
        bundle.putSerializable(ARTIST_PARAM, artist);
        bundle.putSerializable(ARTIST_PARAM, artist);
        bundle.putBoolean("ChartsParam", false);
        bundle.putSerializable(TITLE_PARAM, artist.getName());
        bundle.putSerializable(HEADER_PARAM, ArtistHeaderFragment.class.getName());
        return (AlbumsFragment)Fragment.instantiate(context, AlbumsFragment.class.getName(), bundle);
    }
    /**
     * Same as the other factory but also stores the profile under "CurrentProfileParam"; onCreate
     * hands the whole argument bundle to setCurrentProfile.
     */
    public static AlbumsFragment artistAlbumsFragment(Context context, Artist artist, CurrentProfile currentProfile){
        Bundle bundle = new Bundle(6);
        bundle.putSerializable(MODE_PARAM, Mode.ArtistAlbums);
        bundle.putSerializable(ARTIST_PARAM, artist);
        bundle.putSerializable(ARTIST_PARAM, artist);
        bundle.putBoolean("ChartsParam", false);
        bundle.putSerializable(TITLE_PARAM, artist.getName());
        bundle.putSerializable(HEADER_PARAM, ArtistHeaderFragment.class.getName());
        bundle.putSerializable("CurrentProfileParam", currentProfile);
        return (AlbumsFragment)Fragment.instantiate(context, AlbumsFragment.class.getName(), bundle);
    }
    /**
     * getStoredFilterState returns a new object in both of its branches, so the null check never
     * skips the copy: the field is overwritten with the persisted values, and the field itself is
     * returned, not a copy.
     */
    public FilterState getFilterState() {
        FilterState tempState = getStoredFilterState();
        if(tempState != null) {
            filterState.copyFrom(tempState);
        }
        return filterState;
    }

    /**
     * A null state is ignored. Only MyAlbums applies the three filter flags and the sort; other
     * modes clear all flags and leave the sort as it is. The state is persisted in every mode. For
     * example, (favorites true, downloads false, cached false, sortOrderArtist true) in MyAlbums
     * gives flags (true, false, false) and ALBUM_ARTIST_SORT. Needs listAdapter, which onStart
     * builds.
     */
    public void setFilterState(FilterState filterState) {
        if (filterState != null) {
            this.filterState = filterState;
            if (mode == Mode.MyAlbums) {
                // The setFilterFlags arguments are in the order favourites, downloads, cached, the
                // same order as the first three FilterState constructor arguments.
                listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
                if (!filterState.sortOrderArtist)
                    listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.ALBUM_NAME_SORT);
                else
                    listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.ALBUM_ARTIST_SORT);
            } else {
                // Outside MyAlbums there is no filter bar, so any stored flags are cleared here
                // rather than hiding albums the user cannot unfilter.
                listAdapter.getFilter().setFilterFlags(false, false, false);
            }
            setStoredFilterState(filterState);
        }
    }
    /**
     * The "filterStateStored" flag marks whether anything was ever saved; if not, or if a key is
     * missing, every value falls back to false, the same as a fresh state.
     */
    private FilterState getStoredFilterState(){
        SharedPreferences sp = getMelratixBaseActivity().getSharedPreferences(FILTER_STATE_SHAREDPREF_LOCATION, Context.MODE_PRIVATE);
        if(sp.getBoolean("filterStateStored", false)){
            return new FilterState(sp.getBoolean("favoritesEnabled", false), sp.getBoolean("downloadsEnabled", false), sp.getBoolean("cachedEnabled", false), sp.getBoolean("sortOrderArtist", false));
        } else {
            return new FilterState(false, false, false, false);
        }
    }
    /**
     * Writes the marker flag and the four values with one edit and apply per key; apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private void setStoredFilterState(FilterState state){
        SharedPreferences sp = getMelratixBaseActivity().getSharedPreferences(FILTER_STATE_SHAREDPREF_LOCATION, Context.MODE_PRIVATE);
        sp.edit().putBoolean("filterStateStored", true).apply();
        sp.edit().putBoolean("favoritesEnabled", state.favoritesEnabled).apply();
        sp.edit().putBoolean("downloadsEnabled", state.downloadsEnabled).apply();
        sp.edit().putBoolean("cachedEnabled", state.cachedEnabled).apply();
        sp.edit().putBoolean("sortOrderArtist", state.sortOrderArtist).apply();
    }

    /**
     * With no arguments, mode stays as it was, for example as set from XML by onInflate.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mode = (Mode) args.getSerializable(MODE_PARAM);
            setCurrentProfile(args);
        }
    }

    @Override
    public void onInflate(final Activity activity, final AttributeSet attrs, final Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // Reads the albumsMode attribute from the layout, defaulting to ArtistAlbums (id 0); the
        // TypedArray must be recycled after use.
        final TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.AlbumsFragmentArguments);
        mode = Mode.fromId(a.getInt(R.styleable.AlbumsFragmentArguments_albumsMode, Mode.ArtistAlbums.id));
        a.recycle();
    }

    @Override
    protected String getAnalyticsName() {
        final String simpleName = getClass().getSimpleName();
        // Produces names such as "AlbumsFragment-MyAlbums", so each mode is reported separately.
        return String.format("%s-%s", simpleName, mode.toString());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle bundle = getArguments();
        // The tag lookup keeps a header that the child fragment manager restored after recreation
        // from being added a second time.
        if (bundle != null && bundle.containsKey(HEADER_PARAM) && getChildFragmentManager().findFragmentByTag("header") == null) {
            final Fragment headerFragment = Fragment.instantiate(getActivity(), bundle.getString(HEADER_PARAM), bundle);
            getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
        }
        if(savedInstanceState != null){
            // Restores into the existing filterState object with copyFrom rather than replacing
            // the field.
            if(savedInstanceState.containsKey(FILTER_STATE_PARAM)){
                filterState.copyFrom((FilterState) savedInstanceState.getSerializable(FILTER_STATE_PARAM));
            }
        }
        isShowingLogin = SidebarActivity.isdeeplinkguest;
    }
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the applied state so that onActivityCreated can restore it after recreation.
        outState.putSerializable(FILTER_STATE_PARAM, filterState);
    }
    @Override
    public void onResume() {
        super.onResume();
        isShowingLogin = SidebarActivity.isdeeplinkguest;
        // 1) load from cache/local device; an artist's albums and another profile's favourites
        // have no local list and come from their loader, as in normal mode
        if (uiSettings.isOfflineModeActive() && mode != Mode.ArtistAlbums && currentProfile.isLoggedInUser) {
            // 1.1) lock to offline mode
            final ImmutableList<Album> albumsFullList = ImmutableList.copyOf(mode == Mode.MyFavAlbums ? myMusicManager.getAllFavAlbums() : myMusicManager.getAllAlbums());
            // Warms the cache for the mode's full list (favourites only for MyFavAlbums) before it
            // is narrowed to downloaded albums.
            cachedTrackData.warmUpFor(albumsFullList);
            // The merge adapter shows only downloaded albums in offline mode.
            listAdapter.replaceValues(downloadManager.getDownloadedEntities(albumsFullList));
            // No loader runs in this branch, so the list is marked as having reached its final
            // Second stage directly.
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        } else {
            // 1.2) normal mode, or a list without a local copy
            if (mode == Mode.MyAlbums && musicManager.isImporting()) {
                // While an import is running no loader is started; importFinished restarts loader
                // 0 when an ImportFinishedEvent reaches it.
                triStateMergeAdapter.setImporting();
            } else {
                // trigger loader
                triStateMergeAdapter.setLoading();
                // initLoader reuses an existing loader 0 and its last result if there is one; the
                // intent extras passed as args are not read by onCreateLoader, which uses
                // getArguments instead.
                getLoaderManager().initLoader(0, getActivity().getIntent().getExtras(), this);
            }
            // The title is set only on this branch, not in offline mode.
            if (getArguments() != null && getArguments().getString(TITLE_PARAM) != null)
                getActivity().setTitle(getArguments().getString(TITLE_PARAM));
        }
    }

    @Override
    public void onStop() {
        // Balances bus.register in onStart; since onStart builds a new listAdapter each time, the
        // old one must be unregistered before it is replaced.
        bus.unregister(listAdapter);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Closes and releases the popup of this view; onViewCreated builds a new one.
        if (filterPopupWindow != null && filterPopupWindow.getContentView() == layoutOfPopup) {
            filterPopupWindow.dismiss();
            filterPopupWindow = null;
            filterback = null;
            filtershowing = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base layout's list_header frame receives the filter bar, which is built only for
        // MyAlbums.
        FrameLayout listHeaderFrameLayout  = (FrameLayout) view.findViewById(com.solo.v2.android.R.id.list_header);
        final LayoutInflater localInflater = ViewUtils.buildLocalInflater(getActivity(), com.solo.v2.android.R.style.MelratixTheme_Light);
        if(mode == Mode.MyAlbums) {
            final View filterView = localInflater.inflate(com.solo.v2.android.R.layout.my_music_filter, listView, false);
            linFilterBar = (LinearLayout) filterView.findViewById(com.solo.v2.android.R.id.linfilterbar);
            //setlayout based on screen
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The filter bar is sized to the display width in pixels.
            int width = display.getWidth();
            int height = display.getHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
            linFilterBar.setLayoutParams(params);
            filterback = (ImageView) linFilterBar.findViewById(com.solo.v2.android.R.id.ivFilterBack);
            // Kept in a field so that popupInit can find the row views and onDestroyView can check
            // ownership of the popup.
            layoutOfPopup = localInflater.inflate(com.solo.v2.android.R.layout.filter_popup_layout_albums, null);
            // Full width, content height.
            filterPopupWindow = new PopupWindow(layoutOfPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopupWindow.setContentView(layoutOfPopup);
            Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), com.solo.v2.android.R.drawable.actionbar_back);
            // Closed state of the arrow: 270 degrees here, while popupInit sets 90 degrees when
            // the popup opens.
            filterback.setImageDrawable(getRotateDrawable(arrowBitmap, 270f));
            linFilterBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // popupInit opens the popup when it is hidden, otherwise it has
                    // SidebarActivity dismiss the filters.
                    popupInit();
                }
            });
            LinearLayout filterBarWrapper=new LinearLayout(getActivity());
            filterBarWrapper.setOrientation(LinearLayout.VERTICAL);
            filterBarWrapper.addView(filterView);
            listHeaderFrameLayout.addView(filterBarWrapper);
        }
    }

    @Override
    public void onStart() {
        // Adapters are rebuilt on every start, and onResume, which runs after onStart, depends on
        // them existing.
        super.onStart();
        // setup adapters
        final LayoutInflater localInflater = ViewUtils.buildLocalInflater(getActivity(), com.solo.v2.android.R.style.MelratixTheme_Light);
        final TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        final Activity activity = getActivity();
        // header
        final Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        if (headerFragment != null) {
            // The header fragment's view becomes the top row of the merge adapter.
            builder.header(headerFragment.getView());
        }
        ListView listView = getListView();
        listView.setOnItemLongClickListener(this);
        // install triadapter
        builder //
                .emptyView(localInflater.inflate(com.solo.v2.android.R.layout.empty, null)) //
                .loadingView(localInflater.inflate(com.solo.v2.android.R.layout.loading, null), TwoStageLoaderResult.Stage.First) //
                .errorView(localInflater.inflate(com.solo.v2.android.R.layout.error, null)) //
                .importingView(localInflater.inflate(com.solo.v2.android.R.layout.importing, null)); //
        // Album rows are built through the shared album display strategy; the managers passed to
        // the builder below give the adapter access to download, favourite and cache data for each
        // row.
        final EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
        // listadapter
        listAdapter = new EntityAdapter.Builder<Album>(activity, displayStrategy, localInflater) //
        .downloadManager(downloadManager)
        .myMusicManager(myMusicManager)
        .cachedTrackData(cachedTrackData)
        .downloadDb(downloadDb)
        .favoritesManager(favoritesManager)
        .build();
        listAdapter.setDividerVisible(false);
        builder.listAdapter(listAdapter);
        // While the First stage shows the full loading layout, the Second stage shows a progress
        // row built for the list.
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, localInflater, listView, com.solo.v2.android.R.string.loading), TwoStageLoaderResult.Stage.Second);
        triStateMergeAdapter = builder.build();
        setListAdapter(triStateMergeAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state closes an open filter popup.
                if(filterPopupWindow != null && filtershowing == true){
                    SidebarActivity.DismissFilters(getActivity());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Reapplies the restored filter flags to the new adapter; the sort is applied later by
        // setFilterState after a load.
        if(!filterState.isEmpty()){
            listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
        }
        // Registers the adapter, not the fragment, on the bus; onStop unregisters it.
        bus.register(listAdapter);
    }

    @Subscribe
    public void importFinished(final ImportFinishedEvent event) {
        // restartLoader discards loader 0 and builds a new one through onCreateLoader, so the list
        // reloads after the import; a null event is ignored.
        if(event != null)
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // A tap while the popup is showing only closes it and opens nothing.
        if(filterPopupWindow != null && filtershowing == true){
            SidebarActivity.DismissFilters(getActivity());
        } else if(!isShowingLogin) {
            final Object obj = l.getItemAtPosition(position);
            if (obj instanceof Album) {
                EntityViewLauncher.view(getMelratixBaseActivity(), listAdapter.getItem((int) id), currentProfile);
            } else if (obj instanceof View && Objects.equal(((View) obj).getTag(com.solo.v2.android.R.integer.static_tag), "AllSongsRow")) {
                Toast.makeText(getActivity(), "Button clicked", Toast.LENGTH_LONG).show();
                // The artist is present only in arguments built by the artistAlbumsFragment
                // factories; without it the tap does nothing beyond the toast.
                Artist artist = (Artist) getArguments().getSerializable(AlbumsFragment.ARTIST_PARAM);
                if (artist != null) {
                    // These literal keys match the values of MODE_PARAM, TITLE_PARAM and
                    // ARTIST_PARAM, and the profile key matches the one used by the second
                    // factory.
                    final Bundle args = new Bundle(3);
                    args.putSerializable("ModeParam", TrackListFragment.TrackListMode.Artist);
                    args.putString("TitleParam", artist.getName());
                    args.putSerializable("ArtistParam", artist);
                    args.putSerializable("CurrentProfileParam", currentProfile);
                    Fragment frag = Fragment.instantiate(v.getContext(), TrackListFragment.class.getName(), args);
                    // show the track list in place of this fragment
                    getFragmentManager().beginTransaction().setCustomAnimations(com.solo.v2.android.R.anim.slide_in_right, com.solo.v2.android.R.anim.slide_out_left, com.solo.v2.android.R.anim.slide_in_left, com.solo.v2.android.R.anim.slide_out_right).replace(com.solo.v2.android.R.id.fragment_container, frag).addToBackStack(frag.getClass().getName()).commit();
                }
            }
        }
    }
    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event){
        // Only records the flag; the list shown is not refiltered until the next onLoadFinished.
        offlineModeEnabled = event.active;
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike a tap, a long press closes the popup and still goes on to open the dialog.
        if(filterPopupWindow != null && filtershowing == true){
            SidebarActivity.DismissFilters(getActivity());
        }
        if(!isShowingLogin) {
            final Object obj = parent.getItemAtPosition(position);
            if (obj instanceof Album) {
                EntityDialogFragment.newInstance(listAdapter.getItem((int) id)).show(getMelratixBaseActivity());
            }
        }
        // Returning true consumes the long press, so the row's normal click does not also fire.
        return true;
    }

    @Override
    public Loader<TwoStageListLoaderResult<Album>> onCreateLoader(final int id, final Bundle args) {
        // Also set here so that a restart from importFinished shows the loading view.
        triStateMergeAdapter.setLoading();
        final Loader<TwoStageListLoaderResult<Album>> loader;
        // ArtistAlbums needs the artist from the arguments. MyFavAlbums uses the user's own
        // favourites when the profile is the logged-in user, and otherwise UserAlbumsLoader for
        // the given profile.
        if (mode == Mode.ArtistAlbums) {
            Artist artist = (Artist) getArguments().getSerializable(ARTIST_PARAM);
            if (artist == null)
                throw new IllegalArgumentException("Must provide bundle with ARTIST_PARAM");
            loader = new ArtistAlbumsLoader(getActivity(), artist, cachedTrackData);
        } else if (mode == Mode.MyAlbums) {
            loader = new MyAlbumsLoader(getActivity(), cachedTrackData);
        } else if(mode == Mode.MyFavAlbums){
            if(currentProfile.isLoggedInUser) {
                loader = new MyFavAlbumsLoader(getActivity(), cachedTrackData);
            } else {
                loader = new UserAlbumsLoader(getActivity(), cachedTrackData, currentProfile);
            }
        } else {
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<TwoStageListLoaderResult<Album>> loader, final TwoStageListLoaderResult<Album> data) {
        // On an exception the error view is shown and the filter is not reapplied.
        if (data.isException()) {
            triStateMergeAdapter.setError();
        } else {
            // Offline mode keeps only albums that downloadManager reports as downloaded.
            if(offlineModeEnabled)
                listAdapter.replaceValues(downloadManager.getDownloadedEntities(data.data));
            else
                listAdapter.replaceValues(data.data);
            // data.stage tells the merge adapter whether more results follow (First) or the list
            // is complete (Second).
            triStateMergeAdapter.setLoaded(data.stage);
            // Reloads the persisted state and reapplies it, so the filter and sort survive every
            // reload; in modes other than MyAlbums this clears the flags.
            setFilterState(getFilterState());
        }
    }

    @Override
    public void onLoaderReset(final Loader<TwoStageListLoaderResult<Album>> loader) {
    }
    /**
     * Acts as a toggle: when hidden it opens the popup, looks up the row views again and
     * reattaches fresh listeners each time; otherwise it delegates closing to SidebarActivity.
     */
    public void popupInit() {
        if(filtershowing == false) {
            filtershowing = true;
            // Starts from the persisted state, which is the filterState field object itself.
            filterstate = getFilterState();
            Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), com.solo.v2.android.R.drawable.actionbar_back);
            filterback.setImageDrawable(getRotateDrawable(arrowBitmap,90f));
            filterPopupWindow.showAsDropDown(linFilterBar,0,0);
            linFilterOffline = (LinearLayout) layoutOfPopup.findViewById(com.solo.v2.android.R.id.lin_filter_offline);
            linFilterCached = (LinearLayout) layoutOfPopup.findViewById(com.solo.v2.android.R.id.lin_filter_cached);
            linFilterFavourited = (LinearLayout) layoutOfPopup.findViewById(com.solo.v2.android.R.id.lin_filter_favourited);
            linFilterSortArtist = (LinearLayout) layoutOfPopup.findViewById(com.solo.v2.android.R.id.lin_filter_sort_artist);
            linFilterSortTitle = (LinearLayout) layoutOfPopup.findViewById(com.solo.v2.android.R.id.lin_filter_sort_title);
            ivFilterOfflineTick = (ImageView) layoutOfPopup.findViewById(com.solo.v2.android.R.id.iv_filter_offline_tick);
            ivFilterCachedTick = (ImageView) layoutOfPopup.findViewById(com.solo.v2.android.R.id.iv_filter_cached_tick);
            ivFilterFavouritedTick = (ImageView) layoutOfPopup.findViewById(com.solo.v2.android.R.id.iv_filter_favourited_tick);
            ivFilterSortArtistTick = (ImageView) layoutOfPopup.findViewById(com.solo.v2.android.R.id.iv_filter_sort_artist_tick);
            ivFilterSortTitleTick = (ImageView) layoutOfPopup.findViewById(com.solo.v2.android.R.id.iv_filter_sort_title_tick);

            // Only the active filters are ticked here; this code never hides a tick that is
            // already visible.
            if(filterstate.downloadsEnabled == true) {
                ivFilterOfflineTick.setVisibility(View.VISIBLE);
            }
            if(filterstate.cachedEnabled == true){
                ivFilterCachedTick.setVisibility(View.VISIBLE);
            }
            if(filterstate.favoritesEnabled == true){
                ivFilterFavouritedTick.setVisibility(View.VISIBLE);
            }
            if(filterstate.sortOrderArtist == true) {
                // Both branches rebuild filterstate as a new object, so later edits by the rows no
                // longer go through the filterState field object returned by getFilterState.
                filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, true);
                ivFilterSortTitleTick.setVisibility(View.INVISIBLE);
                ivFilterSortArtistTick.setVisibility(View.VISIBLE);
            } else {
                filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, false);
                ivFilterSortArtistTick.setVisibility(View.INVISIBLE);
                ivFilterSortTitleTick.setVisibility(View.VISIBLE);
            }

            // Each filter row flips one flag: it updates the tick, applies the new flags at once,
            // builds a new state and passes it to setFilterState, which reapplies and persists it.
            // For example, with favourites false, downloads false and cached true, tapping this
            // row gives flags (false, true, true).
            linFilterOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filterstate.downloadsEnabled == true){
                        ivFilterOfflineTick.setVisibility(View.INVISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, false, filterstate.cachedEnabled);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, false, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    }else{
                        ivFilterOfflineTick.setVisibility(View.VISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, true, filterstate.cachedEnabled);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, true, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    }
                    setFilterState(filterstate);
                }
            });
            linFilterCached.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filterstate.cachedEnabled == true){
                        ivFilterCachedTick.setVisibility(View.INVISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, filterstate.downloadsEnabled, false);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, false, filterstate.sortOrderArtist);
                    }else{
                        ivFilterCachedTick.setVisibility(View.VISIBLE);
                        listAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, filterstate.downloadsEnabled, true);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, true, filterstate.sortOrderArtist);
                    }
                    setFilterState(filterstate);
                }
            });
            linFilterFavourited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filterstate.favoritesEnabled == true){
                        ivFilterFavouritedTick.setVisibility(View.INVISIBLE);
                        listAdapter.getFilter().setFilterFlags(false, filterstate.downloadsEnabled,  filterstate.cachedEnabled);
                        filterstate = new MyMusicPageFragment.FilterState(false, filterstate.downloadsEnabled, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    }else{
                        ivFilterFavouritedTick.setVisibility(View.VISIBLE);
                        listAdapter.getFilter().setFilterFlags(true, filterstate.downloadsEnabled,  filterstate.cachedEnabled);
                        filterstate = new MyMusicPageFragment.FilterState(true, filterstate.downloadsEnabled, filterstate.cachedEnabled, filterstate.sortOrderArtist);
                    }
                    setFilterState(filterstate);
                }
            });
            // Changes only when title sort is active; tapping while artist sort is already active
            // just persists the unchanged state.
            linFilterSortArtist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filterstate.sortOrderArtist == false){
                        //sort artist
                        ivFilterSortArtistTick.setVisibility(View.VISIBLE);
                        ivFilterSortTitleTick.setVisibility(View.INVISIBLE);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, true);
                        listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.ALBUM_ARTIST_SORT);
                    }
                    setFilterState(filterstate);
                }
            });
            // Mirror of the artist row: switches to album name sort only when artist sort is
            // active.
            linFilterSortTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filterstate.sortOrderArtist == true){
                        //sort title
                        ivFilterSortTitleTick.setVisibility(View.VISIBLE);
                        ivFilterSortArtistTick.setVisibility(View.INVISIBLE);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, filterstate.cachedEnabled, false);
                        listAdapter.setSortEntityMode(EntityAdapter.SortEntityMode.ALBUM_NAME_SORT);
                    }
                    setFilterState(filterstate);
                }
            });
        } else {
            SidebarActivity.DismissFilters(getActivity());
        }
    }
    /**
     * Rotates the canvas by angle degrees about the bitmap's centre before drawing and restores it
     * afterwards, so the rotation does not affect later drawing. The pivot uses integer division:
     * a 48×48 bitmap pivots at (24, 24), and a 47-wide one at x = 23.
     */
    Drawable getRotateDrawable(final Bitmap b, final float angle) {
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), b) {
            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return drawable;
    }
}
