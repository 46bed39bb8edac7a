/*
 * Builds the "my playlists" page: a list of the user's playlists with a "create new playlist" row,
 * a loading/error/empty state and a popup that filters by downloaded or cached playlists. Data
 * comes from MyPlaylistsLoader in two stages when online. When offline mode is active, it comes
 * straight from MyMusicManager, narrowed to downloaded entities. PlaylistFilterBar turns an edit
 * session's reorders and deletions into one background operation. The filter flags live in
 * filterState; onSaveInstanceState, onActivityCreated, setFilterState and the popup handlers keep
 * that field, the adapter's filter and shared preferences in step. The popup's open or closed
 * status is held in static fields shared with SidebarActivity, so any instance's scroll or tap can
 * dismiss it.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ViewAnimator;

import caching.CachedTrackData;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyPlaylistsUpdatedEvent;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.operations.DeletePlaylistOperation;
import de.melratix.androidapp.model.operations.ReorderPlaylistsOperation;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.MyPlaylistsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.FilterBar;
import de.melratix.androidapp.view.util.PlaylistEditExceptionEvent;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.util.Entities;

import events.OfflineModeChangedEvent;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public class PlaylistsFragment extends MelratixDragSortListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Playlist>>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MyMusicPageFragment {

	public static String TAG = "PlaylistsFragment";
    /**
     * Set from SidebarActivity.isdeeplinkguest each time the view is created; while true, item
     * taps and long presses do nothing beyond dismissing the filter popup.
     */
    public static boolean isShowingLogin=false;
    /**
     * True from the moment popupInit opens the popup; while set, a scroll or item tap dismisses
     * the popup through SidebarActivity instead of acting on the list.
     */
    public static boolean filtershowing = false;
    public static PopupWindow filterPopupWindow;
    public static ImageView filterback;
    View layoutOfPopup;
    LinearLayout linFilterOffline,linFilterBar,linFilterCached;
    /**
     * Working copy used by the popup's click handlers; each tap replaces it with a new
     * FilterState, and setFilterState copies it into filterState.
     */
    MyMusicPageFragment.FilterState filterstate;
    /**
     * The applied filter state, saved to the instance bundle and preferences; it is final and only
     * ever changed through copyFrom.
     */
    private final MyMusicPageFragment.FilterState filterState = new MyMusicPageFragment.FilterState(false, false, false, false);

    @Inject
    Connectivity connectivity;
    @Inject
    MyMusicManager myMusicManager;
    @Inject
    DownloadManager downloadManager;
    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    DownloadDb downloadDb;
    @Inject
    FavoritesManager favoritesManager;
    @Inject ExecutorService executor;
    @Inject
    UiSettings uiSettings;

    private EntityAdapter<Playlist> playlistAdapter;
    private TriStateMergeAdapter triStateMergeAdapter;
    private View addNewPlaylistRow;
    private FilterBar<Playlist> filterBar;
    /**
     * Read by onLoadFinished to choose between the full result and the downloaded subset;
     * initialised from UiSettings and then updated by OfflineModeChangedEvent.
     */
    private boolean offlineModeEnabled;

    @Override
    protected int getTheme() {
        return R.style.MelratixTheme_Light;
    }

    public  View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (SidebarActivity.isdeeplinkguest){
            isShowingLogin = true;

        }
        else {
            isShowingLogin = false;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout listHeaderContainer = (FrameLayout) view.findViewById(R.id.list_header);

        // The header views are inflated with the light theme, so they match getTheme regardless of
        // the activity's theme.
        LayoutInflater localInflater = ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light);
        View filter = localInflater.inflate(R.layout.my_music_filter, listView, false);

        linFilterBar = (LinearLayout) filter.findViewById(R.id.linfilterbar);
        filterback = (ImageView) linFilterBar.findViewById(R.id.ivFilterBack);

        // The popup content is inflated once per view creation and reused; popupInit looks up its
        // rows inside this layout each time it opens.
        layoutOfPopup = localInflater.inflate(R.layout.filter_popup_layout_playlists,null);
        filterPopupWindow = new PopupWindow(layoutOfPopup,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopupWindow.setContentView(layoutOfPopup);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
        // The back arrow is drawn turned 270 degrees while the popup is closed; popupInit turns it
        // to 90 degrees when it opens.
        filterback.setImageDrawable(getRotateDrawable(bmp, 270));

        // Tapping the filter bar toggles the popup: popupInit opens it, or dismisses it if it is
        // already showing.
        linFilterBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupInit();
            }
        });


        // The filter bar and search bar are stacked vertically in one container so both sit in the
        // list_header frame above the list.
        LinearLayout lvHeader = new LinearLayout(getActivity());
        lvHeader.setOrientation(LinearLayout.VERTICAL);
        lvHeader.addView(filter);
        lvHeader.addView(localInflater.inflate(R.layout.my_music_searchbar, listHeaderContainer, false));

        listHeaderContainer.addView(lvHeader);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved "filterState" entry, written by onSaveInstanceState, is copied into the final
        // field rather than replacing it.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("filterState")) {
                filterState.copyFrom((MyMusicPageFragment.FilterState) savedInstanceState.getSerializable("filterState"));
            }
        }

        final FragmentActivity activity = getActivity();
        LayoutInflater localInflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);

        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();

        playlistAdapter =
                new EntityAdapter.Builder<Playlist>(activity, EntityDisplayStrategies.PLAYLIST_DISPLAY_STRATEGY, localInflater).downloadManager(
                        downloadManager).cachedTrackData(cachedTrackData).myMusicManager(myMusicManager).downloadDb(downloadDb).
                        favoritesManager(favoritesManager).build();
        playlistAdapter.setDividerVisible(false);

        filterBar = new PlaylistFilterBar(this, (ViewAnimator)getView().findViewById(R.id.filter_bar), playlistAdapter, R.string.filter_playlists);
        offlineModeEnabled = uiSettings.isOfflineModeActive();

        // The create-playlist row exists only when the device is online and offline mode is off.
        // Otherwise addNewPlaylistRow stays null and no row is added to the builder.
        if(connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
            this.addNewPlaylistRow = ViewUtils.createStaticEntityRow(activity, localInflater, listView, R.string.create_new_playlist, R.drawable
                    .create_new_playlist, "AddNewPlaylist");
            builder.view(addNewPlaylistRow, true);
        }

        builder.listAdapter(playlistAdapter);
        // Whenever the playlist data changes, the create row is shown again unless edit mode is
        // on. The observer reads triStateMergeAdapter when it fires, so the field is assigned
        // below before any load can finish.
        playlistAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                triStateMergeAdapter.setActive(addNewPlaylistRow, !isEditMode());
            }
        });

        // The adapter's filter is touched only when at least one restored flag is set, so a
        // default state leaves the list unfiltered.
        if(!filterState.isEmpty()) {
            playlistAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled,filterState.downloadsEnabled, filterState.cachedEnabled);
        }

        // One loading view is registered per loader stage: a full-page view for the first stage
        // and a progress row for the second. The empty and error views complete the adapter's
        // alternate states.
        triStateMergeAdapter =builder.emptyView(localInflater.inflate(R.layout.empty, null))
                .loadingView(localInflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First)
                .errorView(localInflater.inflate(R.layout.error, null))
                .loadingView(ViewUtils.createProgressEntityRow(activity, localInflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second).build();

        setListAdapter(triStateMergeAdapter);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Loader id 0 is the only loader this fragment uses; onResume and myPlaylistsUpdated refer
        // to the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
        offlineModeEnabled = event.active;
    }


    @Override
    public void onPause () {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // When online, setLoading shows the loading state and initLoader reuses the existing
        // loader with id 0, so a cached result may be delivered again instead of a fresh load. In
        // offline mode no loader is used: the manager's playlists are warmed in the cache,
        // filtered to downloaded entities and shown as a completed second stage.
        if(!uiSettings.isOfflineModeActive()) {
            triStateMergeAdapter.setLoading();
            getLoaderManager().initLoader(0, null, this);
        }
        else {
            ImmutableList<Playlist> Playlists = ImmutableList.copyOf(myMusicManager.getPlaylists());
            cachedTrackData.warmUpFor(Playlists);

            playlistAdapter.replaceValues(downloadManager.getDownloadedEntities(Playlists));

            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
        }
    }

    @Override
    public void onStop() {
        // The adapter listens on the bus only between onStart and onStop, matching the register
        // call in onStart.
        bus.unregister(playlistAdapter);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        bus.register(playlistAdapter);

        // Any change in scroll state, including the start of a drag, closes an open filter popup.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if(filterPopupWindow != null && filtershowing)
                {
                    SidebarActivity.DismissFilters(getActivity());
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onActivityCreated reads back.
        outState.putSerializable("filterState", filterState);
    }
    @Override
    public Loader<TwoStageListLoaderResult<Playlist>> onCreateLoader(int i, Bundle bundle) {
        // Puts the list into its loading state before the loader starts, so the first-stage
        // loading view appears until onLoadFinished.
        triStateMergeAdapter.setLoading();
        return new MyPlaylistsLoader(getActivity(),cachedTrackData);
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Playlist>> optionalLoader, TwoStageListLoaderResult<Playlist> result) {
        // A failed load shows the error view and leaves the current adapter values untouched.
        if (result.isException()) {
            triStateMergeAdapter.setError();
        } else {
            // The full result is shown only when online and offline mode is off. Otherwise the
            // list keeps just the downloaded and temporary entities from the result. The stage
            // passed to setLoaded lets the adapter decide whether the second-stage progress row is
            // still needed.
            if(!offlineModeEnabled && connectivity.isOnline()) {
                playlistAdapter.replaceValues(result.data);
            }
            else {
                playlistAdapter.replaceValues(downloadManager.getDownloadedAndTempEntities(result.data));
            }

            triStateMergeAdapter.setLoaded(result.stage);
        }
    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Playlist>> optionalLoader) {
        // Nothing to do here
    }

    @Override
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the popup is open, a tap only dismisses it; the item itself is not opened.
        if(filterPopupWindow != null && filtershowing)
        {
            SidebarActivity.DismissFilters(getActivity());
        }
        else if (!isShowingLogin && !isEditMode()) {
            final Object obj = parent.getItemAtPosition(position);
            if (obj instanceof Playlist) {
                EntityViewLauncher.view(getMelratixBaseActivity(), (Playlist) obj);
            } else if (obj instanceof View && Objects.equal(((View) obj).getTag(R.integer.static_tag), "AddNewPlaylist")) {
                CreatePlaylistDialogFragment.newInstance().show(getMelratixBaseActivity());
            }
        }
	 }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike onItemClick, dismissing the popup here does not stop the long press from also
        // opening the entity dialog.
        if(filterPopupWindow != null && filtershowing)
        {
            SidebarActivity.DismissFilters(getActivity());
        }
        if (!isShowingLogin && !isEditMode()) {
            final Object obj = parent.getItemAtPosition(position);
            if (obj instanceof Playlist) {
                // The dialog gets its playlist from the adapter by the row id passed in, not from
                // obj.
                EntityDialogFragment.newInstance(playlistAdapter.getItem((int) id), true).show(getMelratixBaseActivity());
            }
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Subscribe
    public void myPlaylistsUpdated(MyPlaylistsUpdatedEvent event) {
		// restartLoader drops the current loader's data and loads again, so an update event always
		// leads to a fresh two-stage load.
		getLoaderManager().restartLoader(0, null, this);
	}

    @Override
    public void setEditMode(boolean editMode) {
        // Entering edit mode hides the soft keyboard from the list's window; leaving it reapplies
        // the current filter state, which also writes it to preferences.
        if(editMode) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
        }
        else {
            setFilterState(filterState);
        }

        super.setEditMode(editMode);

        // The create row is hidden for the whole edit session and shown again when it ends.
        triStateMergeAdapter.setActive(addNewPlaylistRow, !editMode);
    }

    public MyMusicPageFragment.FilterState getFilterState() {
        // Try to restore the filter state from the stored settings if they exist
        MyMusicPageFragment.FilterState tempState = getStoredFilterState();
        if(tempState != null) {
            filterState.copyFrom(tempState);
        }
        // The fragment's own field is returned, not a copy, so changes made by the caller affect
        // the applied state.
        return filterState;
    }

    public void setFilterState(MyMusicPageFragment.FilterState filterState) {
        // The argument is copied into the final field, so callers may pass either a new object or
        // this field itself.
        this.filterState.copyFrom(filterState);

        // The filter is updated when it already exists or any flag is set. This lets clearing all
        // flags reach an existing filter while a fresh adapter stays unfiltered.
        if (playlistAdapter.isFilterCreated() || !filterState.isEmpty()){
            playlistAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled,filterState.downloadsEnabled, filterState.cachedEnabled);
       }

       setStoredFilterState(filterState);
    }

    private MyMusicPageFragment.FilterState getStoredFilterState() {
        return null;
    }

    private void setStoredFilterState(MyMusicPageFragment.FilterState filterState) {
        // Each flag is written to the private "filterstate_playlists" preferences, along with
        // filterStateStored to mark that a state was saved.
        SharedPreferences sp = getMelratixBaseActivity().getSharedPreferences(
                "filterstate_playlists", Context.MODE_PRIVATE);

        sp.edit().putBoolean("filterStateStored", true).commit();
        sp.edit().putBoolean("favoritesEnabled", filterState.favoritesEnabled).commit();
        sp.edit().putBoolean("downloadsEnabled", filterState.downloadsEnabled).commit();
        sp.edit().putBoolean("cachedEnabled", filterState.cachedEnabled).commit();
    }

    ImageView ivFilterFavouritedTick,ivFilterOfflineTick,ivFilterCachedTick;

    public void popupInit() {
        // A second call while the popup is open closes it through SidebarActivity instead of
        // opening it again.
        if(filtershowing != true)
        {
            filtershowing=true;

            filterstate = getFilterState();


            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
            filterback.setImageDrawable(getRotateDrawable(bmp, 90));

            // The popup drops down directly below the filter bar with no offset.
            filterPopupWindow.showAsDropDown(linFilterBar,0,0);

            linFilterOffline = (LinearLayout) layoutOfPopup.findViewById(R.id.lin_filter_offline);
            linFilterCached = (LinearLayout) layoutOfPopup.findViewById(R.id.lin_filter_cached);

            ivFilterOfflineTick = (ImageView) layoutOfPopup.findViewById(R.id.iv_filter_offline_tick);
            ivFilterCachedTick = (ImageView) layoutOfPopup.findViewById(R.id.iv_filter_cached_tick);

            // Ticks start from the stored flags. They are only ever made visible here, so a tick
            // left over from an earlier opening stays as it was.
            if(filterstate.downloadsEnabled){
                ivFilterOfflineTick.setVisibility(View.VISIBLE);
            }
            if(filterstate.cachedEnabled){
                ivFilterCachedTick.setVisibility(View.VISIBLE);
            }
            if(filterstate.favoritesEnabled && ivFilterFavouritedTick != null){
                ivFilterFavouritedTick.setVisibility(View.VISIBLE);
            }

            // Each tap flips the downloads flag and applies it to the filter. It keeps the other
            // flags and the sort order, and persists the new state through setFilterState.
            linFilterOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filterstate.downloadsEnabled) {
                        ivFilterOfflineTick.setVisibility(View.INVISIBLE);
                        playlistAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, false, filterstate.cachedEnabled);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, false, filterstate.cachedEnabled, filterstate.sortOrderArtist);

                    } else {
                        ivFilterOfflineTick.setVisibility(View.VISIBLE);
                        playlistAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, true, filterstate.cachedEnabled);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, true, filterstate.cachedEnabled, filterstate.sortOrderArtist);

                    }
                    setFilterState(filterstate);
                }
            });

            // Same toggle for the cached flag. For example, with downloads on and cached off, a
            // tap gives filter flags (favourites, true, true) and a tick on the cached row.
            linFilterCached.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filterstate.cachedEnabled) {

                        ivFilterCachedTick.setVisibility(View.INVISIBLE);
                        playlistAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, filterstate.downloadsEnabled, false);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, false, filterstate.sortOrderArtist);

                    } else {
                        ivFilterCachedTick.setVisibility(View.VISIBLE);
                        playlistAdapter.getFilter().setFilterFlags(filterstate.favoritesEnabled, filterstate.downloadsEnabled, true);
                        filterstate = new MyMusicPageFragment.FilterState(filterstate.favoritesEnabled, filterstate.downloadsEnabled, true, filterstate.sortOrderArtist);

                    }
                    setFilterState(filterstate);

                }
            });
        }
        else{
            SidebarActivity.DismissFilters(getActivity());
        }


    }



    // Draws the bitmap rotated by the given angle around its center
    Drawable getRotateDrawable(final Bitmap b, final float angle) {
        // The rotation is applied at draw time rather than by creating a rotated bitmap. The
        // canvas is saved and restored, so later drawing on it is not rotated.
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), b) {
            @Override public void draw(final Canvas canvas) {
                canvas.save();
                // The pivot uses integer division, so a 48-by-48 bitmap turns about (24, 24) and a
                // 47-pixel side pivots at 23.
                canvas.rotate(angle, b.getWidth()/2, b.getHeight()/2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return drawable;
    }

    private class PlaylistFilterBar extends FilterBar<Playlist> {
		public PlaylistFilterBar(PlaylistsFragment playlistsFragment, ViewAnimator viewAnimator, EntityAdapter<Playlist> playlistAdapter, int titleResId) {
            super(playlistsFragment, viewAnimator, playlistAdapter, titleResId);
        }

		@Override
		protected void doCommitReorder(Context context, ImmutableList<Playlist> originalEntities, ImmutableList<Playlist> reordered, boolean reorderListChanged) {
			// Deleted playlists are those in the original list but not in the edited one. For
			// example, original [A, B, C] and reordered [C, A] give {B}.
			ImmutableCollection<Playlist> deletedPlaylists = ImmutableList.copyOf(Sets.difference(ImmutableSet.copyOf(originalEntities), ImmutableSet
					.copyOf(reordered)));


			// Nothing is sent when no playlist was removed and the order is unchanged, including
			// when a reorder flag is set but the lists are equal.
			if (!deletedPlaylists.isEmpty() || (reorderListChanged && !originalEntities.equals(reordered))) {
				TwoStageOperation operation;
				// A changed order sends the full new id order together with the deletions; in the
				// example above, that is the ids of [C, A] plus {B}. Without a reorder, only the
				// deletions are sent.
				if (reorderListChanged) {
					ImmutableList<Long> Ids = ImmutableList.copyOf(Iterables.transform(reordered, Entities.ENTITY_ID_FUNCTION));
					operation = new ReorderPlaylistsOperation(Ids, deletedPlaylists);
				} else {
					operation = new DeletePlaylistOperation(deletedPlaylists);
				}

				// The application context must implement Injector, or this cast throws; injection
				// fills the operation's dependencies before it runs.
				Injector injector = (Injector)context.getApplicationContext();
				injector.inject(operation);

				final TwoStageOperation operation1 = operation;

				// The operation runs on the injected executor, off the calling thread. A
				// MyMusicException is posted on the bus as a PlaylistEditExceptionEvent, not
				// thrown to the caller.
				PlaylistsFragment.this.executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							PlaylistsFragment.this.myMusicManager.executeOperation(operation1);
						} catch (MyMusicException e) {
							PlaylistsFragment.this.bus.post(new PlaylistEditExceptionEvent(e));
						}
					}
				});
			}
		}
	}

}
