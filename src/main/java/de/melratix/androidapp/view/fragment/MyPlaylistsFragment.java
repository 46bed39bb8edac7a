/*
 * Shows a playlist list for the current profile. For the logged-in user the whole list is loaded
 * at once and replaces the rows. For another profile, pages are appended as the user scrolls to
 * the end. While page is 1, onStart builds a TriStateMergeAdapter around the header, loading,
 * error, empty and importing views and the EntityAdapter; onResume starts loader 0. The scroll
 * listener and onLoadFinished share page and shouldPaginate: a scroll to the end clears the flag
 * and bumps the page, and a new non-empty result sets it again. Filter flags are saved in instance
 * state and restored in onCreate.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import caching.CachedTrackData;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.MyPlaylistsLoader;
import de.melratix.androidapp.view.loading.UserPlaylistsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Artist;
import domain.models.TracksContainer;

import events.OfflineModeChangedEvent;

import java.util.Random;

import javax.inject.Inject;

import online.Connectivity;

public class MyPlaylistsFragment extends MelratixListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Playlist>>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MyMusicPageFragment {

   private TracksContainer tracksContainer;
   @Inject PermissionPolicy permissions;
   @Inject PlayerStateMachine sm;
   @Inject DefaultMyMusicManager musicManager;
   @Inject Connectivity connectivity;
   @Inject DownloadManager downloadManager;
   @Inject FavoritesManager favoritesManager;
   @Inject CachedTrackData cachedTrackData;
   @Inject Random random;

   private TrackListMode mode;
   private EntityAdapter<Playlist> listAdapter;
   private boolean offlineModeEnabled;
   private TriStateMergeAdapter triStateMergeAdapter;
   /**
    * Final, so saved or stored states are copied into it with copyFrom rather than replacing it.
    */
   private final FilterState filterState = new FilterState(false, false, false, false);

   /**
    * onStart builds the adapter only while this is 1. After paging to 2, a later onStart keeps the
    * existing adapter and rows and only re-registers it on the bus.
    */
   int page = 1;
   Boolean shouldPaginate = false;
   /**
    * Holds the last result that was appended. If the loader delivers that same object again, for
    * example when initLoader reconnects in onResume, it is not appended twice.
    */
   private TwoStageListLoaderResult<Playlist> lastAppendedResult;

   public MyPlaylistsFragment() {
   }

   @Override
   protected String getAnalyticsName() {
      // Yields the simple class name followed by a dash and an empty suffix, e.g.
      // "MyPlaylistsFragment-".
      return String.format("%s-%s", this.getClass().getSimpleName(), "");
   }

   @Override
   public void onResume() {
      super.onResume();
      SidebarActivity.AppState = 1;
      MyMusicPageFragment.FilterState storedFilterState = getStoredFilterState();
      if (storedFilterState != null) {
         filterState.copyFrom(storedFilterState);
      }

      // During an import in MyTracks mode the importing view is shown instead of loading;
      // otherwise initLoader reuses loader 0 if it exists, or creates it through onCreateLoader.
      if (mode == TrackListMode.MyTracks && musicManager.isImporting()) {
         triStateMergeAdapter.setImporting();
      } else {
         getLoaderManager().initLoader(0, null, this);
      }

      listAdapter.refreshStatuses();
      // An optional "TitleParam" string argument replaces the activity title.
      if (getArguments() != null) {
         if (getArguments().getString("TitleParam") != null) {
            getActivity().setTitle(getArguments().getString("TitleParam"));
         }
      }

   }

   @Override
   public void onStop() {
      // Otto throws if the adapter is not registered. That exception is swallowed here.
      try {
         // Pairs with the bus.register calls in both branches of onStart, so the adapter only
         // receives events while started.
         bus.unregister(listAdapter);
      } catch (Exception iae) {
      }
      super.onStop();
   }

   @Override
   public void onStart() {
      super.onStart();
      if (page == 1) {
         final TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
         final Activity activity = getActivity();
         // The header fragment added in onCreate under the tag "header" supplies the list header
         // view when present.
         Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
         if (headerFragment != null) {
            builder.header(headerFragment.getView());
         }
         LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
         View errorView = inflater.inflate(R.layout.playlists_error, null);
         // When profileOfFan is set, the error and empty texts name that fan's username instead of
         // the generic text.
         if (currentProfile.profileOfFan != null) {
            TextView tv = (TextView) errorView.findViewById(R.id.tv_bg_desc);
            tv.setText(currentProfile.profileOfFan.getFanUsername() + " has restricted access to this section");
         }
         builder.errorView(errorView);
         // Two loading views are registered: the full loading layout for Stage.First and a
         // progress row for Stage.Second.
         builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
         View v = inflater.inflate(R.layout.playlists_empty, null);
         TextView emptyTextView = (TextView) v.findViewById(R.id.tv_bg_desc);
         if (currentProfile.profileOfFan != null) {
            emptyTextView.setText(currentProfile.profileOfFan.getFanUsername() + " playlists will be displayed here");
         } else {
            emptyTextView.setText("Your playlists will be displayed here");
         }
         builder.emptyView(v);
         builder.importingView(inflater.inflate(R.layout.importing, null));

         EntityAdapter.EntityDisplayStrategy<Playlist> displayStrategy = EntityDisplayStrategies.PLAYLIST_DISPLAY_STRATEGY;
         listAdapter = new EntityAdapter.Builder<Playlist>(activity, displayStrategy, inflater)
               .tracksContainer(tracksContainer).downloadManager(downloadManager).cachedTrackData(cachedTrackData)
               .favoritesManager(favoritesManager).build();
         listAdapter.setDividerVisible(false);
         // Cleared with the new adapter so the first result after a rebuild is appended even if
         // the loader hands back an earlier object.
         lastAppendedResult = null;
         if (mode == MyPlaylistsFragment.TrackListMode.MyTracks) {
            listAdapter.setSortMode(EntityAdapter.SortMode.ALPHABETIC);
         }
         builder.listAdapter(listAdapter);
         builder.loadingView(
               ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading),
               TwoStageLoaderResult.Stage.Second
               );
         triStateMergeAdapter = builder.build();
         setListAdapter(triStateMergeAdapter);

         // Flags are applied only if one of the three is set; sortOrderArtist is not passed to the
         // filter.
         if (!filterState.isEmpty()) {
            listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled,
                  filterState.cachedEnabled);
         }
         listView.setItemsCanFocus(false);

         shouldPaginate = true;
         listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int totalItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
               this.currentScrollState = scrollState;
               this.loadNextPageIfAtEnd();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
               this.currentFirstVisibleItem = firstVisibleItem;
               this.currentVisibleItemCount = visibleItemCount;
               this.totalItem = totalItemCount;
            }

            // Loads the next page once the list has come to rest at its end
            private void loadNextPageIfAtEnd() {
               // True when the last row is visible. For example, with 20 rows, first visible index
               // 14 and 6 visible, 20 - 14 equals 6.
               if (this.totalItem - this.currentFirstVisibleItem == this.currentVisibleItemCount) {
                  // Only onScrollStateChanged calls this method, so a fling that reaches the end
                  // triggers a load once the list settles to idle.
                  if (this.currentScrollState == SCROLL_STATE_IDLE) {
                     if (shouldPaginate) {
                           // Cleared before the load so repeated idle events at the end cannot
                           // bump page twice, e.g. 2 to 3 and then 4, before a result arrives.
                           shouldPaginate = false;
                           page=page+1;
                           triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.First);
                           
                           // restartLoader drops the old loader and calls onCreateLoader again,
                           // which passes the new page number to UserPlaylistsLoader.
                           getLoaderManager().restartLoader(0, null, MyPlaylistsFragment.this);
                     }
                  }
               }
            }
         });

         bus.register(listAdapter);
         // The list shows its loading state until onLoadFinished reports a result, error or empty
         // state.
         triStateMergeAdapter.setLoading();
         listView.setOnItemLongClickListener(this);
         listView.setOnItemClickListener(this);
      } else {
         bus.register(listAdapter);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putSerializable("filterState", this.filterState);
   }

   private MyMusicPageFragment.FilterState getStoredFilterState() {
      return null;
   }

   public static Artist artist = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      final Bundle arguments = getArguments();

      // Needs non-null arguments. The header is created only once, by the class name in
      // "HeaderParam", with "SelectedParam" 3 added. After recreation, the restored child fragment
      // under the tag "header" is reused instead of being added again.
      if (arguments.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
         arguments.putInt("SelectedParam", 3);
         Fragment header = Fragment.instantiate(getActivity(), arguments.getString("HeaderParam"), arguments);

         getChildFragmentManager().beginTransaction().add(header, "header").commit();
      }

      if (savedInstanceState != null) {
         if (savedInstanceState.containsKey("filterState")) {
            // Restores the flags saved in onSaveInstanceState; copyFrom resets them to false if
            // the stored value is null.
            filterState.copyFrom((FilterState) savedInstanceState.getSerializable("filterState"));
         }
      }

      if (arguments.containsKey("ArtistParam")) {
         // Static, so the value is shared by all instances, and the last fragment created with
         // "ArtistParam" sets it.
         MyPlaylistsFragment.artist = (Artist) arguments.getSerializable("ArtistParam");
      }

      setCurrentProfile(arguments);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Object obj = parent.getItemAtPosition(position);
      
      // The merged adapter also returns header and state rows, so only Playlist items open a view.
      if (obj instanceof Playlist) {
         Playlist model = (Playlist) obj;
         EntityViewLauncher.view(getMelratixBaseActivity(), model, currentProfile);
      }

   }

   @Override
   public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      Object obj = parent.getItemAtPosition(position);
      
      if (obj instanceof Playlist) {
         // The dialog's item is looked up in listAdapter by the row id cast to int, not by
         // position. Returning true consumes the long press, so onItemClick does not also fire.
         EntityDialogFragment dialog = EntityDialogFragment.newInstance(listAdapter.getItem((int) id), true);
         dialog.show(getMelratixBaseActivity());
      }
      return true;
   }

   @Override
   public Loader<TwoStageListLoaderResult<Playlist>> onCreateLoader(int id, Bundle args) {
      Loader<TwoStageListLoaderResult<Playlist>> playlistsLoader;
      // The logged-in user's playlists load without a page number; other profiles load the current
      // page.
      if (currentProfile.isLoggedInUser) {
         playlistsLoader = new MyPlaylistsLoader(getActivity(), cachedTrackData);
      } else {
         playlistsLoader = new UserPlaylistsLoader(getActivity(), cachedTrackData, currentProfile, page);
      }
      return playlistsLoader;
   }

   @Override
   public void onLoadFinished(Loader<TwoStageListLoaderResult<Playlist>> optionalLoader,
         TwoStageListLoaderResult<Playlist> result) {

      // An exception switches the whole list to the error view.
      if (result.isException()) {
         triStateMergeAdapter.setError();
      } else {
         // An empty result ends pagination and marks the second stage loaded, while the rows
         // already appended stay.
         if (result.isEmptyResult()) {
            shouldPaginate = false;
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
         } else {
            // The logged-in user's list is replaced whole, with no paging, and the stage comes
            // from the result itself.
            if (currentProfile.isLoggedInUser) {
               shouldPaginate = false;
               listAdapter.replaceValues(result.data);
               triStateMergeAdapter.setLoaded(result.stage);
            } else if (result != lastAppendedResult) {
               shouldPaginate = true;
               lastAppendedResult = result;
               listAdapter.appendValues(result.data);
               triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            }
         }
      }
   }

   @Override
   public void onLoaderReset(Loader<TwoStageListLoaderResult<Playlist>> optionalLoader) {
   }

   @Subscribe
   public void offlineModeChanged(OfflineModeChangedEvent event) {
      offlineModeEnabled = event.active;
   }

   @Subscribe
   public void importFinished(ImportFinishedEvent event) {
      // Reloads from scratch through onCreateLoader, using whatever page number is current.
      getLoaderManager().restartLoader(0, null, this);
   }

   public static enum TrackListMode {

      Container,
      MyTracks,
      Charts,
      ArtistCharts,
      Artist,
      Fan
   }
}
