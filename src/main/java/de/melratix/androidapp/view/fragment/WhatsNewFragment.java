/*
 * Builds a discovery screen as one list: a swipeable teaser pager at the top, a grid of new
 * albums, then recommended playlists, all wrapped in a tri-state adapter that shows loading, error
 * or empty views. Two loaders fill it: one supplies the teasers, the other supplies the albums and
 * playlists and also starts background threads that download their covers. When offline mode is
 * on, an offline discovery fragment replaces this one instead. On every resume a worker thread
 * checks the account against the API and stores an "authenticated" flag. If the check fails, a
 * dialog appears that cannot be dismissed, and its only button shuts down the services and the
 * process.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import caching.CachedTrackData;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import de.melratix.androidapp.downloadservice.DownloadService;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.CompleteTeaser;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.util.MelratixService2;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.adapter.GridAdapter;
import de.melratix.androidapp.view.adapter.ImagePagerAdapter;
import de.melratix.androidapp.view.adapter.PhotoObjectImageAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.TaggedEntitiesLoader;
import de.melratix.androidapp.view.loading.TeaserLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Entity;
import domain.models.EntityObject;

import downloads.covers.RealCoverDownloader;

import images.Images;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

/**
 * Acts as the click, long-click and touch listener for its own list rows, grid cells and teaser
 * pager, so all taps go through the tag-based handlers below.
 */
public class WhatsNewFragment extends MelratixListFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener {

	/**
	 * Used only by the worker threads started in CombinedLoaderCallbacks to fetch album and
	 * playlist covers.
	 */
	@Inject RealCoverDownloader rcd;
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	/**
	 * Created in tryOnActivityCreated before either loader starts, because both loader callbacks
	 * call setLoading, setError or setLoaded on it.
	 */
	private TriStateMergeAdapter triStateMergeAdapter;
	private PhotoObjectImageAdapter.AlbumImageAdapter albumsAdapter;
	private EntityAdapter<Playlist> playlistAdapter;
	@Inject SidebarActivity sidebarActivity;
	@Inject MelratixApi api;
	@Inject AuthenticationManager authenticationManager;
	@Inject PermissionPolicy permissions;
	/**
	 * Two UiSettings fields are injected: verifyUser reads settings, while doTryOnActivityCreated
	 * reads uiSettings.
	 */
	@Inject UiSettings settings;
	/**
	 * Keeps the "authenticated" flag across launches, which the offline branch of verifyUser uses
	 * to decide whether to block the user.
	 */
	@Inject SharedPreferences sharedPreferences;
	@Inject UiSettings uiSettings;
	@Inject Connectivity connectivity;
	@Inject NotificationManager notificationManager;
	static int test = 0;
	public static boolean PopupVisable = false;
	Thread t = new Thread();
	
	
	 @Override
	    public void onResume() {
	        super.onResume();
	        getActivity().setTitle(getString(R.string.activities_discover_title));
	        // The cast assumes the host is a SidebarActivity; any other host throws
	        // ClassCastException here.
	        Activity activity = getMelratixBaseActivity();
	        ((SidebarActivity)activity).setEntity(null);
	        
	        // The account check does network I/O, so it runs off the UI thread
	        Thread t = new Thread() {
				
				public void run() {
					
				    // Gives the worker thread a Looper so that code needing one on the current
				    // thread does not throw; loop() is never called, so no messages are processed.
				    Looper.prepare();
			       verifyUser("Unfortunately we are unable to verify your account\n\nPlease ensure you have an active connection and try again");
				
			}
	    };
	     t.start();  
	    }
	
	/**
	 * Holds the outer fragment so TeaserLoaderCallbacks can pass it to ImagePagerAdapter, since
	 * inside that inner class this refers to the callbacks.
	 */
	private WhatsNewFragment frag = this; 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);

        t.setScreenName("What's New");
        // Advertising-ID collection is turned on only when the flag equals exactly 1.
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
        	t.enableAdvertisingIdCollection(true);
        }
        t.send(new HitBuilders.ScreenViewBuilder().build());
		// On any Throwable, it asks Images to free memory with the Inflate hint and retries once;
		// if the retry also fails, that error propagates to the caller.
		try {
			doTryOnActivityCreated();
		} catch (Throwable e) {
			Main.get(Images.class).
					onOutOfMemory(Images.FailureHint.Inflate);
			doTryOnActivityCreated();
		}
	}
	
	public void doTryOnActivityCreated() {
		// In offline mode no list is built and no loaders start; the container holds the offline
		// fragment instead.
		if(uiSettings.isOfflineModeActive()) {
			displayOfflineDiscoveryFragment();
		} else {
			tryOnActivityCreated();
		}
	}

	private void displayOfflineDiscoveryFragment() {
		Fragment frag =
				Fragment.instantiate(getMelratixBaseActivity(), OfflineModeDiscoveryFragment.class.getName());
		// Replaces whatever occupies fragment_container, including this fragment, so this
		// fragment's views are not shown afterwards.
		getFragmentManager().beginTransaction().
				replace(R.id.fragment_container, frag).
				commit();
	}

	private void tryOnActivityCreated() {
		LayoutInflater layoutInflater =
				(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		albumsAdapter = new PhotoObjectImageAdapter.AlbumImageAdapter(getActivity(), layoutInflater);

		// Playlist rows use a light-themed local inflater and are capped at 25 rows.
		playlistAdapter = new EntityAdapter.Builder<>(getActivity(), EntityDisplayStrategies.PLAYLIST_DISPLAY_STRATEGY,
				ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light)).
				maxRows(25).
				cachedTrackData(Main.get(CachedTrackData.class)).
				build();
		
		
		FragmentActivity activity = getMelratixBaseActivity();
		
		View teasers = layoutInflater.inflate(R.layout.discover_teasers, null, false);

		// Without this override, the teaser view and the two headers would always make the adapter
		// non-empty; here emptiness depends only on the album and playlist data.
		MergeAdapter mergeAdapter = new MergeAdapter() {
			@Override
			public boolean isEmpty() {
				return albumsAdapter.isEmpty() && playlistAdapter.isEmpty();
			}
		};

		View header_albums =
				ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.new_albums));
		View header_playlists =
				ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.recommended_playlists));

		header_albums.setBackgroundResource(R.color.background);
		header_playlists.setBackgroundResource(R.color.background);
		
		// The order of these add calls sets the top-to-bottom order of the list: teasers, album
		// header, album grid, playlist header, playlists.
		mergeAdapter.addView(teasers, true);
		mergeAdapter.addView(header_albums);
		// Lays the albums out three per row and routes cell clicks and long clicks back to this
		// fragment.
		mergeAdapter.addAdapter(new GridAdapter(getActivity(), albumsAdapter, 3, this, this));
		mergeAdapter.addView(header_playlists);
		mergeAdapter.addAdapter(playlistAdapter);

		ListView listView = getListView();
		// A first-stage load shows the full loading view; a second-stage load shows only a
		// progress row under the content already loaded.
		triStateMergeAdapter =
				TriStateMergeAdapter.builder().
						emptyView(layoutInflater.inflate(R.layout.empty, null)).
						loadingView(layoutInflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First).
						errorView(layoutInflater.inflate(R.layout.error, null)).
						listAdapter(mergeAdapter).
						loadingView(ViewUtils.createProgressEntityRow(activity, layoutInflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second).
						build();

		listView.setDivider(null);
		setListAdapter(triStateMergeAdapter);
		listView.setOnItemLongClickListener(this);

		viewPager = (ViewPager) teasers.findViewById(R.id.pager);
		indicator = (CirclePageIndicator) teasers.findViewById(R.id.indicator);
		viewPager.setOnTouchListener(this);
		
		// Loader ids 0 and 1 must differ. initLoader reconnects to an existing loader with the
		// same id instead of starting a new load.
		getLoaderManager().initLoader(0, null, new CombinedLoaderCallbacks());
		getLoaderManager().initLoader(1, null, new TeaserLoaderCallbacks());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row clicks and grid cell clicks share one path, which reads the entity stored under the
		// entity_tag key; headers carry no such tag and are ignored.
		onClick(v);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		return onLongClick(v);
	}

	@Override
	public void onClick(View v) {
		Object entity = v.getTag(R.integer.entity_tag);
		// Views whose tag is missing or is not an EntityObject do nothing.
		if(entity != null && entity instanceof EntityObject) {
			
			EntityViewLauncher.view(getMelratixBaseActivity(), (EntityObject) entity);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Object entity = v.getTag(R.integer.entity_tag);
		if(entity != null && entity instanceof EntityObject) {
			EntityDialogFragment.newInstance((EntityObject) entity).show(getMelratixBaseActivity());
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Keep the list from intercepting horizontal swipes on the teaser pager
		if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			viewPager.requestDisallowInterceptTouchEvent(true);
		}

		// Returns false so the pager still gets the event and can scroll.
		return false;
	}

	/**
	 * Blocks on network I/O, so it must run off the UI thread. When online and not in offline
	 * mode, it fetches the current user: on success it stores the user, sets the role and marks
	 * the device authenticated; on any failure it clears the flag and shows the closing dialog.
	 * When offline, the dialog appears only if the last stored flag is false.
	 */
	public void verifyUser(final String message) {
		
			
			if(connectivity.isOnline() && !settings.isOfflineModeActive()) {
				
				
				User latestUser = null;
				try {
					// Any exception from the API call is swallowed and leaves latestUser null,
					// which leads to the failure branch.
					latestUser = api.getUser(authenticationManager.getUser());
				} catch(Exception e) { }
				
				if(latestUser != null) {
					authenticationManager.setUser(latestUser);
					
					try {
					permissions.setUserRole(latestUser.getSubscriptionType());
					} catch(Exception ex) { permissions.setUserRole("guest"); }
					
						sharedPreferences.edit().putBoolean("authenticated", true).commit();
				} else {
					Log.i("WhatsNewFragment", "Latest User: " + latestUser);
					sharedPreferences.edit().putBoolean("authenticated", false).commit();
					
					// Dialogs must be built and shown on the UI thread, so this is posted there
					// from the worker thread.
					getMelratixBaseActivity().runOnUiThread(new Runnable() {
						
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(getMelratixBaseActivity());
							// With cancel disabled, Back cannot dismiss the dialog; Close, which
							// ends the app, is the only way out.
							builder.setCancelable(false);
							builder.setTitle("Attention!"); 
							builder.setMessage(message);
			
							builder.setNegativeButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											closeApp();
										}
									});

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					});
					}
			}else {
				
				// If the last online check succeeded, the stored true flag lets the user continue
				// while offline.
				if(!sharedPreferences.getBoolean("authenticated", false)) {
					getMelratixBaseActivity().runOnUiThread(new Runnable() {
						
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(getMelratixBaseActivity());
							builder.setCancelable(false);
							builder.setTitle("Attention!"); 
							builder.setMessage(message);
							
							builder.setNegativeButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											
											closeApp();
										}
									});

							
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					});
				}
				}
		}
	
	private class TeaserLoaderCallbacks
			implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<CompleteTeaser>> {

		@Override
		public Loader<TwoStageListLoaderResult<CompleteTeaser>> onCreateLoader(int id, Bundle args) {
			// Called again here because the loader can be recreated; the list returns to the
			// loading view until a result arrives.
			triStateMergeAdapter.setLoading();
			return new TeaserLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<TwoStageListLoaderResult<CompleteTeaser>> loader,
		                           TwoStageListLoaderResult<CompleteTeaser> result) {
			if(result.isException()) {
				triStateMergeAdapter.setError();
			} else {
				assert result.data != null;

				// Each finished load gets a fresh pager adapter, and the indicator is rebound to
				// match it.
				viewPager.setAdapter(new ImagePagerAdapter(result.data, frag));
				indicator.setViewPager(viewPager);
			}
		}

		@Override
		public void onLoaderReset(Loader<TwoStageListLoaderResult<CompleteTeaser>> loader) {
			// Not used
		}
	}

	private class CombinedLoaderCallbacks
			implements LoaderManager.LoaderCallbacks<TaggedEntitiesLoader.GroupedSearchLoaderResult> {

		@Override
		public Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> onCreateLoader(int id, Bundle args) {
			triStateMergeAdapter.setLoading();
			return new TaggedEntitiesLoader(getActivity(), "new");
		}

		@Override
		public void onLoadFinished(Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> loader,
		                           TaggedEntitiesLoader.GroupedSearchLoaderResult result) {
			if(result.isException()) {
				triStateMergeAdapter.setError();
			} else {
				assert result.data != null;

				ImmutableList<Album> albums = (ImmutableList<Album>) result.data.getResults(Entity.Album);
				// Rounds down to whole grid rows of three, capped at five rows; for example 17
				// albums give 17/3*3 = 15, 8 give 6, and 2 give 0, so no partial row is shown.
				int albumCount = Math.min(15, albums.size() / 3 * 3);
				ViewUtils.replaceInAdapter(albumsAdapter, albums.subList(0, albumCount));
				// A final copy lets the anonymous thread capture the list.
				final ImmutableList<Album> albums_ = albums;
				Thread t = new Thread() {
					
					public void run() {
						
					    Looper.prepare();
					    
					    // Downloads covers for every album returned, not just the at most 15 that
					    // are displayed.
					    for(int x = 0; x < albums_.size(); x++) {
					    	rcd.download(albums_.get(x));
					    }
					
				}
		    };
			t.start();    
				
				final ImmutableList<Playlist> playlists = (ImmutableList<Playlist>) result.data.getResults(Entity.Playlist);
				
				
				// Playlist covers download on a second thread, in parallel with the album covers.
				Thread t2 = new Thread() {
					
					public void run() {
						
					    Looper.prepare();
					    
					    for(int x = 0; x < playlists.size(); x++) {
					    	rcd.download(playlists.get(x));
					    }
					
				}
		    };
			t2.start();
				
				
				// The whole playlist list is passed in; the adapter's maxRows(25) limits what is
				// shown.
				playlistAdapter.replaceValues(playlists);

				// Passes the result stage so the adapter can tell a first-stage result from the
				// final one and show or hide the progress row.
				triStateMergeAdapter.setLoaded(result.stage);
			}
		}

		@Override
		public void onLoaderReset(Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> loader) {
			// Not used
		}
	}
	
	/**
	 * Stops both services and clears this app's notifications before finishing the activity and
	 * ending the process, so none of them outlives the shutdown.
	 */
	private void closeApp() {
		getMelratixBaseActivity().stopService(new Intent(getMelratixBaseActivity(), DownloadService.class));
		getMelratixBaseActivity().stopService(new Intent(getMelratixBaseActivity(), MelratixService2.class));
		notificationManager.cancelAll();
		getMelratixBaseActivity().finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
