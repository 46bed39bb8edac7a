/*
 * Runs the main signed-in screen: a left MenuDrawer sidebar whose list is bound per sidebar type,
 * a fragment container that sidebar entries swap, a custom action bar, and Google Cast playback
 * held in public static fields. onCreate sends users who are not logged in to login. For everyone
 * else it builds the action bar, media router, drawer and playlist loader, then handles a pending
 * deep link or tips notification flagged in static fields; onResume repeats that handling and
 * starts a background account check. Casting runs from MyMediaRouterCallback through
 * launchReceiver, ConnectionCallbacks and reconnectChannels, playtrack loads media and polls its
 * position, and teardown resets the cast fields. Static worker-thread helpers derive album and
 * playlist download states from per-track states and post them on the bus, and DeepLinkTask
 * fetches a linked item and opens it on the UI thread.
 */
package de.melratix.androidapp.view.activity;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import caching.CachedTrackData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.DownloadService;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.domain.CurrentSession;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.playerservice.PlaybackProgress;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.events.CachingNotSupportedForDeviceEvent;
import de.melratix.androidapp.playerservice.events.DisableChromeCastEvent;
import de.melratix.androidapp.playerservice.events.SideBarPlayTrackEvent;
import de.melratix.androidapp.playerservice.events.SideBarTearDownEvent;
import de.melratix.androidapp.util.MelratixService2;
import de.melratix.androidapp.util.SocialSharingUtil;
import de.melratix.androidapp.view.adapter.SidebarMenuAdapter;
import de.melratix.androidapp.view.fragment.AlbumsFragment;
import de.melratix.androidapp.view.fragment.MyMusicFragment;
import de.melratix.androidapp.view.fragment.PlayerControlsFragment;
import de.melratix.androidapp.view.fragment.PlayerFragment;
import de.melratix.androidapp.view.fragment.PlaylistsFragment;
import de.melratix.androidapp.view.fragment.ProfilesHeaderFragment;
import de.melratix.androidapp.view.fragment.TaskProgressDialog;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import de.melratix.androidapp.view.fragment.WhatsNewFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.MyPlaylistsLoader2;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.util.CyclicTransitionDrawable;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.FontUtils;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.exceptions.ApiException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;

import events.Bus;
import events.OfflineModeChangedEvent;
import events.ShowNotification;
import events.ShowOfflineModeActivityEvent;

import java.io.IOException;
import java.util.Date;
import java.util.EnumMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import logic.NotificationLogic;
import logic.OfflineModeLogic;
import logic.PermissionsLogic;

import main.Main;

import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.UpdateManager;
import net.simonvt.menudrawer.MenuDrawer;

import online.Connectivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import push_notifications.MessageReceivingService;

import settings.CacheSettings;
import settings.UiSettings;

public class SidebarActivity extends MelratixBaseActivity2 implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Loader id for the sidebar playlists; onCreate, onResume and offlineModeChanged all pass it,
	 * so initLoader and restartLoader address the same loader and PlaylistCallbacks.
	 */
	private static final int LOADER_PLAYLISTS = 669;

	/**
	 * Static so closeSidebar and other static callers reach the drawer; it is assigned only in
	 * onCreate's logged-in branch, and onStart, isSidebarVisible, closeSidebar and the click
	 * handlers dereference it.
	 */
	public static MenuDrawer mMenuDrawer;
	/**
	 * Written by the remote player's status listener: true only while the receiver reports
	 * PLAYER_STATE_PLAYING, false for every other state.
	 */
	public static boolean mIsPlaying;
	 /**
	  * Position-polling thread started by playtrack; each successful load interrupts the previous
	  * one before assigning a new thread here.
	  */
	 public static Thread t=null;
	 public static MediaRouteSelector mMediaRouteSelector = null;
	 public static MediaRouter mMediaRouter;
	 public static MediaRouter.Callback mMediaRouterCallback;
	 public static CastDevice mSelectedDevice;
	 public static GoogleApiClient mApiClient;
	 public static Cast.Listener mCastClientListener;
	 /**
	  * Loop condition of the polling thread: set true after a successful load, and false by
	  * teardown or by the poller's InterruptedException handler.
	  */
	 public static boolean mVideoIsLoaded;
	 public static ConnectionCallbacks mConnectionCallbacks;
	 public static RemoteMediaPlayer mRemoteMediaPlayer;
	 public static int mRouteCount = 0;
	 public static ApplicationMetadata applicationMetadata = null;
	 public static String sessionId = null;
	 public static String applicationStatus = null;
	 public static boolean wasLaunched = false;
	 /**
	  * teardown stops the receiver application only while this is true; ConnectionCallbacks sets
	  * it after a successful launch.
	  */
	 public static boolean applicationStarted = false;
	 public static boolean playOnDevice=false;
	 /**
	  * Set by onConnectionSuspended so the next onConnected only reattaches the media channel
	  * instead of launching the receiver again.
	  */
	 public static boolean mWaitingForReconnect=false;
	 public static String TAG = "SidebarActivity";
	 public static int isDisableMessage=0;
	 public static boolean migrate=false;
	 public static Activity activity= new SidebarActivity();
	 /**
	  * Deep-link request read by onCreate and onResume: when 1, a DeepLinkTask fetches deepLinkId
	  * of kind deepLinkType, and the flag is reset to 0 once the task is shown.
	  */
	 public static int shouldDeepLink=0;
	 public static int deepLinkType=0;
	 public static long deepLinkId=0;
	 public static String deepLinkUsername="";
	 /**
	  * When 1 and no deep link is pending, onCreate or onResume shows NotificationText in a tips
	  * dialog and resets this to 0.
	  */
	 public static int shouldNotify=0;
	 public static String NotificationText="";
	 /**
	  * With a pending deep link or notification, a true value makes onCreate lock the drawer and
	  * hide the action bar, and makes every deep-link error dialog send the user to login on
	  * Close.
	  */
	 public static boolean isdeeplinkguest=false;
	 public static int shouldDisplayButton=0;
	 public static int autofacebooklogin=0;
	 /**
	  * Set to 1 when a deep link task starts and to 2 when a tips notification is shown.
	  */
	 public static int dltype=0;
	 /**
	  * Guard of the private SyncTempPlaylists: true while a pass runs, cleared in its finally
	  * block whether the pass ends normally or by exception.
	  */
	 public static boolean tempPlaylistSyncIsInProgress=false;
	
	/**
	 * Two-layer search icon built in onCreate, the normal layer opaque and the blue layer fully
	 * transparent at the start.
	 */
	private CyclicTransitionDrawable searchIconDrawable;
	public static CurrentSession currentSession;
	private ImageView actionBarSearch;
	private SharedPreferences featurePrefs;

	
	@Inject
	private DownloadManager downloadManager;

    /**
     * Player state machine; the Cast status listener sends it a message when the receiver reports
     * playback finished.
     */
    @Inject
    public static PlayerStateMachine sm;
	
	@Inject
	private FavoritesManager favoritesManager;

    /**
     * Static so the static helpers UpdateDatabase and UpdateTrackAlbum can look up track tokens to
     * decide which tracks are playable.
     */
    @Inject
    private static CachedTrackData cachedTrackData;

	@Inject
	private DownloadDb downloadDb;
	
	private ArrayAdapter<String> lastRecentlySearchedAdapter;

	@Inject
	private MyMusicManager myMusicManager;

	@Inject
	private PlaylistBuilder playlistBuilder;

    @Inject
    CacheSettings cacheSettings;
    
    @Inject
    private UiSettings uiSettings;

	@Inject
	private NotificationLogic notificationLogic;

	@Inject
	private Connectivity connectivity;
	
	@Inject
	private OfflineModeLogic offlineModeLogic;
	
	@Inject
	PermissionsLogic permissionsLogic;
	
	@Inject
	PermissionPolicy permissions;
	
	@Inject
	TokenManager tokenManager;
	
	@Inject
	MelratixApi api;
	
	@Inject
	SharedPreferences sharedPreferences;


	private final ImmutableMap<Entity, AtomicInteger> currentPages = ImmutableMap.of(
			Entity.Artist, new AtomicInteger(1), Entity.Album, new AtomicInteger(1), Entity.Track, new AtomicInteger(1));
	private ListView listView;
	private TextView titleView;
	private boolean loadingMore = false;
	private boolean offlineModeEnabled;
	/**
	 * Type currently bound to listView; starts null, so the first setSidebarType call always binds
	 * an adapter.
	 */
	private SidebarType sidebarType = null;
	/**
	 * Adapters and listeners per sidebar type, created lazily by setSidebarType and reused on
	 * later switches; onStart and onStop register and unregister every stored adapter on the bus.
	 */
	private final EnumMap<SidebarType, BaseAdapter> sidebarAdapters = Maps.newEnumMap(SidebarType.class);
	private final EnumMap<SidebarType, AdapterView.OnItemClickListener> sidebarClickListeners = Maps.newEnumMap(SidebarType.class);
	private final EnumMap<SidebarType, AdapterView.OnItemLongClickListener> sidebarLongClickListeners = Maps.newEnumMap(SidebarType.class);
	/**
	 * Entity handed in through setEntity and passed to SocialSharingUtil by the share button and
	 * the share menu item.
	 */
	private EntityObject entityObject;
	
	/**
	 * Progress dialog of the current DeepLinkTask; the task's worker threads dismiss it, and its
	 * retry buttons replace it with a new one.
	 */
	TaskProgressDialog taskProgressDialog;
	
	
	public SidebarActivity() {
		super(true);
	}
	
	
	/**
	 * Reuses this activity for a new intent: the drawer closes, and a class name in the "fragment"
	 * extra is swapped into the container with a back-stack entry unless that class is already
	 * shown, so repeating the intent does not stack duplicates.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it rather than the intent that
		// created the activity.
		setIntent(intent);
		closeSidebar();
		FragmentManager fragmentManager = getSupportFragmentManager();
		if(intent.hasExtra("fragment")) {
			String fragmentClassName = intent.getStringExtra("fragment");
			Fragment existingFragment = fragmentManager.findFragmentById(R.id.fragment_container);
			if(existingFragment == null || !existingFragment.getClass().getName().equals(fragmentClassName)) {
				Fragment frag = Fragment.instantiate(this, fragmentClassName);
				fragmentManager.beginTransaction().replace(R.id.fragment_container, frag).addToBackStack(fragmentClassName).commit();
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		UpdateManager.unregister();
		// The router callback is removed here too, because onPause removes it only when the
		// activity is finishing.
		if (mMediaRouter != null && mMediaRouterCallback != null) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Every action-bar click first reapplies the fullscreen or visible system-UI flags from
		// the settings.
		toggleHideyBar();
		// Search opens advanced search only while the drawer is closed; a click with the drawer
		// open does nothing.
		if(v.getId() == R.id.actionbar_search && !isSidebarVisible()) {
			EntityViewLauncher.viewAdvancedSearch(this);
		} else if(v.getId() == R.id.actionbar_player) {

			if(permissions.isAllowed(UserPermissions.CanPlay)) {
				PlayerFragment.showPlayer(this);
			} else {
				showSignUpOverlay(new AccessDeniedEvent(UserPermissions.CanPlay));
			}


		} else if(v.getId() == R.id.sidebar_button) {
			// An open filter popup in any of the three list fragments takes priority, and the
			// sidebar button then only dismisses filters. Otherwise setCurrentView runs before the
			// toggle so the menu highlights the fragment now on screen. Any exception from the
			// checks falls back to the plain toggle.
			try {
				if(
				  TrackListFragment.filtershowing==false&&
				  AlbumsFragment.filtershowing==false&&
				  PlaylistsFragment.filtershowing==false
				  )
				{
					setCurrentView();
					mMenuDrawer.toggleMenu();
				}
				else
				{
					SidebarActivity.DismissFilters(this);
				}
			}
			catch(Exception ex)
			{
				setCurrentView();
				mMenuDrawer.toggleMenu();
			}
			
		} else if(v.getId() == R.id.actionbar_share) {
			SocialSharingUtil ssu = new SocialSharingUtil(this, entityObject, authenticationManager.getUser());
			ssu.shareContent();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return ViewUtils.showActionBarHint(v);
	}
	
	

	
	/**
	 * Marks the current fragment's simple class name as selected in the menu adapter and refreshes
	 * it. It expects a fragment in the container and the Menu adapter already built by
	 * setSidebarType.
	 */
	private void setCurrentView() {
		Fragment lastFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		String lastFragmentName = lastFragment.getClass().getSimpleName();
        SidebarMenuAdapter sidebarMenuAdapter = (SidebarMenuAdapter) sidebarAdapters.get(SidebarType.Menu);
        // ProfilesFragment keeps the previous selection instead of becoming the selected entry.
        if(!lastFragmentName.equals("ProfilesFragment")) {
			sidebarMenuAdapter.setCurrentFragment(lastFragmentName);
		}
		sidebarMenuAdapter.notifyDataSetChanged();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
        // The hardware menu key toggles the drawer, sets AppState to 0 and consumes the event;
        // every other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	mMenuDrawer.toggleMenu();
        	AppState=0;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		toggleHideyBar();

		// One app-view hit per creation of the activity; advertising id collection is enabled when
		// the Main flag equals 1 or when the user is not logged in.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
		t.setScreenName("SidebarActivity");
		if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
		{
			t.enableAdvertisingIdCollection(true);
		}
		if (!authenticationManager.isLoggedIn()) {
			t.enableAdvertisingIdCollection(true);
		}

		t.send(new HitBuilders.AppViewBuilder().build());

		// A user who is not logged in goes to the login screen and skips everything below, so the
		// drawer, action bar, router and loaders are set up only for logged-in users.
		if(!authenticationManager.isLoggedIn()) {
			switchToLoginActivity();
		} else {
			notificationLogic.triggerNotificationCheckNow();
			offlineModeLogic.triggerOfflineModeCheckNow();

			// Search icon transition: the first layer fully opaque, the blue layer fully
			// transparent, cycled by CyclicTransitionDrawable with the second argument 500.
			Drawable[] drawables = new Drawable[2];
			drawables[0] = getResources().getDrawable(R.drawable.ic_search);
			drawables[1] = getResources().getDrawable(R.drawable.ic_search_blue);
			drawables[0].setAlpha(255);
			drawables[1].setAlpha(0);
			searchIconDrawable = new CyclicTransitionDrawable(drawables, 500);

			View customActionBar = getLayoutInflater().inflate(R.layout.standard_actionbar, null);
			titleView = (TextView) customActionBar.findViewById(R.id.title_view);

			// The activity handles clicks and long-click hints of the action-bar buttons itself;
			// the search view gets its long-click listener after being cast below.
			customActionBar.findViewById(R.id.sidebar_button).setOnClickListener(this);
			customActionBar.findViewById(R.id.actionbar_player).setOnClickListener(this);
			customActionBar.findViewById(R.id.actionbar_search).setOnClickListener(this);
			customActionBar.findViewById(R.id.sidebar_button).setOnLongClickListener(this);
			customActionBar.findViewById(R.id.actionbar_player).setOnLongClickListener(this);

			actionBarSearch = (ImageView) customActionBar.findViewById(R.id.actionbar_search);
			actionBarSearch.setOnLongClickListener(this);
			FontUtils.setRobotoFont(this, titleView);

			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		 // Active-scan route discovery for devices able to run the default Cast media receiver;
		 // events go to MyMediaRouterCallback until it is removed in onPause when finishing or in
		 // onDestroy.
		 mMediaRouter = MediaRouter.getInstance(getApplicationContext());
		 mMediaRouterCallback=new MyMediaRouterCallback();
		 mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(
			CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build();
		 mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
		

		 // Attaches the drawer behind the content on the left, draggable from the whole window;
		 // the container and sidebar layouts go into it, and listView is taken from the menu view.
		 mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, net.simonvt.menudrawer.Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		 mMenuDrawer.setOffsetMenuEnabled(false);
		 mMenuDrawer.setContentView(R.layout.frag_container);
		 mMenuDrawer.setMenuView(R.layout.sidebar);
		 View menuView = mMenuDrawer.getMenuView();
		 listView = (ListView) menuView.findViewById(R.id.sidebar_list);
		 // Whenever the drawer closes or starts closing, the list returns to the main menu type,
		 // so another sidebar type never survives a close.
		 mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				if(newState == MenuDrawer.STATE_CLOSED || newState == MenuDrawer.STATE_CLOSING) {
					setSidebarType(SidebarType.Menu);
				}
			}
			@Override public void onDrawerSlide(float openRatio, int offsetPixels) { }
		 });

		// Guest arriving by deep link or notification: the drawer is locked and the action bar
		// hidden, and a login bar is made visible if the layout has one; the try absorbs its
		// absence.
		if((shouldDeepLink==1||shouldNotify==1)&&(isdeeplinkguest==true))
		{
			mMenuDrawer.setFocusable(false);
			mMenuDrawer.setEnabled(false);
			mMenuDrawer.setOnClickListener(null);
			mMenuDrawer.setOffsetMenuEnabled(false);
			mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);

			getLayoutInflater().inflate(R.layout.album_header_frag_login, null);
			LinearLayout lin_action_bar_login;
			getSupportActionBar().hide();
			lin_action_bar_login = (LinearLayout) findViewById(R.id.lin_action_bar_login);
			try{
				lin_action_bar_login.setVisibility(View.VISIBLE);
			}catch(Exception ex){}
		}
		else
		{
			// Normal case: the custom bar is installed and its parent Toolbar insets set to zero
			// so the bar spans the full width.
			getSupportActionBar().setCustomView(customActionBar);
			Toolbar parent = (Toolbar) customActionBar.getParent();
			parent.setContentInsetsAbsolute(0, 0);
		}

			 
			// The Menu adapter shows its loading state until PlaylistCallbacks delivers the
			// playlists.
			setupSidebarView();
			((SidebarMenuAdapter) sidebarAdapters.get(SidebarType.Menu)).setLoading();
			getSupportLoaderManager().initLoader(LOADER_PLAYLISTS, null, new PlaylistCallbacks());

			// On a fresh start WhatsNewFragment is the base; a "fragment" extra then replaces it
			// on the back stack so Back returns to it. If the container already shows that class,
			// onCreate returns here and skips the trial notice, deep-link handling and the push
			// service start.
			if(savedInstanceState == null) { // Is it a fresh app start without any saved state?
				Fragment fragment = Fragment.instantiate(this, WhatsNewFragment.class.getName());
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();

				Intent intent = getIntent();
				if(intent != null) {
					if(intent.hasExtra("fragment")) {
						String fragmentClassName = intent.getStringExtra("fragment");
						Fragment existingFragment = fragmentManager.findFragmentById(R.id.fragment_container);
						if(existingFragment != null && existingFragment.getClass().getName().equals(fragmentClassName)) {
							return;
						}
						Fragment frag = Fragment.instantiate(this, fragmentClassName);

						fragmentManager.beginTransaction().replace(R.id.fragment_container, frag).addToBackStack(fragmentClassName).commit();
						if(isdeeplinkguest==true)
						{
							getSupportActionBar().hide();
						}
					}
				}
				
				// The upsell or signup overlay is skipped while a deep link or notification is
				// pending.
				if(!(shouldDeepLink==1||shouldNotify==1))
				{
					showSignupUpsellOverlayAfterLogin(intent);
				}
			}


			// Trial notice for a user with the matching signup source who is in trial, unless the
			// partner matches the excluded value; any exception from these lookups just skips the
			// dialog.
			try {

				if (authenticationManager.getUser().getSignupSource().equals("facebook"))
				{
					if (authenticationManager.getUser().inTrial())
					{
						if(!authenticationManager.getUser().getPartner().equals("afrihost"))
						{
							String days=getDaysDifferencefloat(new Date(), authenticationManager.getUser().getValidUntil().toDate());
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Trial Account");
							builder.setMessage("You have "+days+" days left of your free trial.");
							builder.setPositiveButton("Close",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.create().show();
						}

				
					}
				}
			}
			catch(Exception ex6)
			{
			}
			
			// A deep link wins over a notification. Each flag is reset after use, and onResume
			// repeats this block, so whichever of the two callbacks sees the flag first handles it
			// once.
			if(shouldDeepLink==1)
			{	
				dltype=1;
				taskProgressDialog = TaskProgressDialog.newInstance(new DeepLinkTask(SidebarActivity.this,shouldDeepLink,connectivity,uiSettings,deepLinkId,api,deepLinkType,SidebarActivity.this), R.string.deeplink_fetch_data);
				taskProgressDialog.show(SidebarActivity.this);
				shouldDeepLink=0;
			}
			else if(shouldNotify==1)
			{
				dltype=2;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Tips and Tricks");
					builder.setMessage(NotificationText);
					builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
					shouldNotify=0;
			}
		
		
			// The push service gets the api and the device's ANDROID_ID through static fields set
			// before startService is called.
			authenticationManager.getUser().getSubscriptionType();
			MessageReceivingService.api = api;
			MessageReceivingService.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			startService(new Intent(this, MessageReceivingService.class));

			SharedPreferences sharedPrefs = getSharedPreferences("filterstate", MODE_PRIVATE);
			featurePrefs = getSharedPreferences(getApplicationContext().getApplicationContext().getPackageName(), MODE_PRIVATE);
		 }
		 }
		
	/**
	 * Acts only when the intent carries the "upsell/signupOverlay" extra and the partner is one of
	 * the two listed values: free or premium users get the upsell overlay, guests the signup
	 * overlay, other subscription types nothing.
	 */
	private void showSignupUpsellOverlayAfterLogin(Intent intent) {
		if(null != intent){
			if(intent.hasExtra("upsell/signupOverlay")) {
				String subscriptionType = authenticationManager.getUser().getSubscriptionType();
				String Partner = authenticationManager.getUser().getPartner();
				if(Partner.equals("exact_mobile")||Partner.equals("mtn"))
				{
					if(subscriptionType.equals("free") || subscriptionType.equals("premium"))
					{
						permissionsLogic.showUpsellOverlay(this);
					}
					else if(subscriptionType.equals("guest"))
					{
						permissionsLogic.showSignupOverlay(this);
					}
				}
			}
		}
	}

	/**
	 * Registers every stored sidebar adapter on the bus for the visible lifetime; onStop
	 * unregisters the same set, so an adapter created while started is registered only from the
	 * next onStart.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mMenuDrawer.getMenuView().requestFocus();
		for(BaseAdapter baseAdapter : sidebarAdapters.values()) {
			bus.register(baseAdapter);
		}
	}

    @Override
    protected void onPause() {
        // The callback is removed only when finishing, so route discovery continues across
        // ordinary pauses.
        if (isFinishing()) {
        	mMediaRouter.removeCallback(mMediaRouterCallback);
        }
        super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();
		toggleHideyBar();
		// Each resume runs the periodic My Music, notification and offline-mode checks and
		// restarts the playlist loader so the sidebar shows current playlists.
		myMusicManager.startUpdateIfPeriodicUpdateNeeded();
	notificationLogic.triggerPeriodicNotificationCheckAsNecessary();
	offlineModeLogic.triggerOfflineModeCheckAsNecessary();
	getSupportLoaderManager().restartLoader(LOADER_PLAYLISTS, null, new PlaylistCallbacks());
	// Same deep-link and notification handling as onCreate; since onCreate already reset the
	// flags, this block acts only on flags set while the activity was in the background.
	if(shouldDeepLink==1)
	{
	dltype=1;
	taskProgressDialog = TaskProgressDialog.newInstance(new DeepLinkTask(SidebarActivity.this,shouldDeepLink,connectivity,uiSettings,deepLinkId,api,deepLinkType,SidebarActivity.this), R.string.deeplink_fetch_data);
	taskProgressDialog.show(SidebarActivity.this);
	shouldDeepLink=0;
	}
	else if(shouldNotify==1)
	{
		dltype=2;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Tips and Tricks");
			builder.setMessage(NotificationText);
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
			shouldNotify=0;
	}
	
		
		
		// Each resume starts a new thread for verifyUser, which makes a blocking API call and
		// posts its dialogs to the UI thread.
		Thread t = new Thread() {

		    @Override
		    public void run() {
			Looper.prepare(); //For Preparing Message Pool for the child Thread
		       
				verifyUser("Unfortunately we are unable to verify your account\n\nPlease ensure you have an active connection and try again");
		    }
		};
		t.start();
	}

	@Override
	protected void onStop() {
		for(BaseAdapter baseAdapter : sidebarAdapters.values()) {
			bus.unregister(baseAdapter);
		}
		super.onStop();
	}

	/**
	 * Logout turns offline mode off, opens login with FLAG_ACTIVITY_CLEAR_TOP and finishes this
	 * activity.
	 */
	@Subscribe public void onLogout(AuthenticationManager.LogoutEvent event) {
		uiSettings.deactivateOfflineMode();

		Intent intent = new Intent(this, LoginActivity.class);
		// Make sure the backstack is cleared
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Hands over to the notification screen and finishes this activity.
	 */
	@Subscribe public void onShowNotification(ShowNotification event) {
		notificationLogic.showNotification(this);
		finish();
	}

	@Subscribe
	public void onShowOfflineModeActivity(ShowOfflineModeActivityEvent event) {
		// Only events with showActivty set switch to the offline-mode screen and finish this
		// activity.
		if (event.showActivty) {
			offlineModeLogic.showOfflineModeActivity(this);
			finish();
		}
	}

	public MenuDrawer getMenuDrawer() {
		return mMenuDrawer;
	}

	/**
	 * Mirrors the title into the custom action bar; titleView is null until onCreate built the
	 * bar, so earlier calls only set the window title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	public void setEntity(EntityObject entity) {
		this.entityObject = entity;
	}

    public boolean isSidebarVisible() {
        return mMenuDrawer.isMenuVisible();
    }

    /**
     * Static so other classes can close the drawer; it needs mMenuDrawer attached by onCreate.
     */
    public static void closeSidebar()
    {
    	 mMenuDrawer.closeMenu();
    }

	/**
	 * Binds the list to the adapter and listeners of a type, building them on first use: Menu gets
	 * SidebarMenuAdapter with click and long-click listeners, LastRecentlySearched a string list
	 * wrapped in TriStateMergeAdapter with no listeners. Calling with the current type does
	 * nothing. Because LastRecentlySearched stores a null click listener, each switch back to it
	 * builds a new adapter.
	 */
	private void setSidebarType(SidebarType type) {
		if(type != sidebarType) {
			sidebarType = type;
			BaseAdapter adapter = sidebarAdapters.get(type);
			AdapterView.OnItemClickListener clickListener = sidebarClickListeners.get(type);
			AdapterView.OnItemLongClickListener longClickListener = sidebarLongClickListeners.get(type);
			if(adapter == null || clickListener == null) {
				switch(type) {
					case Menu:
						adapter = new SidebarMenuAdapter(this, downloadManager, favoritesManager, downloadDb, myMusicManager, cachedTrackData, authenticationManager.getUser(), permissions, authenticationManager, api, this, getSupportFragmentManager());
						clickListener = new MenuOnItemClickListener();
						longClickListener = new MenuOnItemLongClickListener();
						break;
					case LastRecentlySearched:
						lastRecentlySearchedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
						adapter = TriStateMergeAdapter.builder().listAdapter(lastRecentlySearchedAdapter).build();
						longClickListener = null;
						break;
					default:
						// SearchResults has no branch and lands here, as does any other value.
						throw new IllegalArgumentException("Unknown menu type: " + type);
				}
				sidebarAdapters.put(type, adapter);
				sidebarClickListeners.put(type, clickListener);
				sidebarLongClickListeners.put(type, longClickListener);
			}
			// Null listeners clear the handlers left by the previous type.
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(clickListener);
			listView.setOnItemLongClickListener(longClickListener);
		}
	}

	private void setupSidebarView() {
		setSidebarType(SidebarType.Menu);
	}

	/**
	 * A description without fragment tag stands for an activity: the LoginActivity entry logs out,
	 * any other activity starts and this one finishes. The "mymusic" tag needs CanAccessMyMusic,
	 * otherwise the signup or upsell overlay is shown.
	 */
	private void show(SidebarMenuAdapter.MenuDescription menuDescription) {
		if(menuDescription.fragmentTag == null) { // Start new activity
			if(menuDescription.activityClass.getSimpleName().equals("LoginActivity")) {
				authenticationManager.logout();
			} else {
				startActivity(new Intent(this, menuDescription.activityClass));
				finish();
			}
		} else if(!permissions.isAllowed(UserPermissions.CanAccessMyMusic) && menuDescription.fragmentTag.equals("mymusic")) {
			showSignUpOverlay(new AccessDeniedEvent(UserPermissions.CanAccessMyMusic));
		} else {
			doShow(menuDescription);
		}
	}

	/**
	 * Swaps in the entry's fragment, whose class comes from activityClass; entries flagged
	 * disableInOfflineMode are ignored while offline mode is on. Selecting the fragment already
	 * shown only closes the drawer.
	 */
	private void doShow(SidebarMenuAdapter.MenuDescription menuDescription) {
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		Fragment existingFragment = supportFragmentManager.findFragmentById(R.id.fragment_container);
		Class fragmentClass = menuDescription.activityClass;
		if(!offlineModeEnabled || !menuDescription.disableInOfflineMode) {
			if(existingFragment != null && existingFragment.getClass() == fragmentClass) {
				mMenuDrawer.closeMenu();
			} else {
				Fragment frag = Fragment.instantiate(this, fragmentClass.getName());
				// The profile entry opens MyProfileActivity instead of a fragment transaction, and
				// the drawer stays as it is.
				if (fragmentClass.getName().equals("de.melratix.androidapp.view.fragment.ProfileFragment")) {
					Intent intent = new Intent(this, MyProfileActivity.class);
					startActivity(intent);
				} else {
					supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
							.replace(R.id.fragment_container, frag, menuDescription.fragmentTag).addToBackStack(frag.getClass().getName()).commit();
					// Runs the replace at once so the container already holds the new fragment
					// when the drawer closes.
					supportFragmentManager.executePendingTransactions();
					mMenuDrawer.closeMenu();
				}
			}
		}
	}

	/**
	 * Also a bus subscriber for AccessDeniedEvent: guests get the signup overlay, every other
	 * subscription type the upsell overlay, each naming the denied permission.
	 */
	@Subscribe
	public void showSignUpOverlay(AccessDeniedEvent event)
	{
		if(authenticationManager.getUser().getSubscriptionType().equals("guest"))
		{
			permissionsLogic.showSignupOverlay(this,event.permission);
		}
		else
		{
			permissionsLogic.showUpsellOverlay(this,event.permission);
		}
	}

	/**
	 * The playlist loader restarts only on a real change, so repeated events with the same state
	 * do not reload; the search button is set to half alpha and disabled while offline on every
	 * event.
	 */
	@Subscribe
	public void offlineModeChanged(OfflineModeChangedEvent event) {
		if(offlineModeEnabled != event.active) {
			getSupportLoaderManager().restartLoader(LOADER_PLAYLISTS, null, new PlaylistCallbacks());
			offlineModeEnabled = event.active;
		}
		ViewUtils.setAlpha(actionBarSearch, offlineModeEnabled ? 0.5f : 1f);
		actionBarSearch.setEnabled(!offlineModeEnabled);
	}

	
	/**
	 * Starts the private synchronized overload on a new thread only when online and offline mode
	 * is off; otherwise it returns at once.
	 */
	public static void SyncTempPlaylists(final Bus bus, final MyMusicManager myMusicManager, final DownloadDb downloadDb,final Connectivity connectivity, final UiSettings uiSettings,  final MelratixApi api, final AuthenticationManager authenticationManager, final MyMusicDb myMusicDb) {
		 
	    if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {

	    	Thread t = new Thread() {

	    	    @Override
	    	    public void run() {
					SyncTempPlaylists(downloadDb,authenticationManager,myMusicManager,api,myMusicDb,bus);
	    	    }
	    	};	   
	    	t.start() ;  
		    
		 } else {
			 return;
		 }
	 }
	
	
	
	/**
	 * Recomputes stored download states on one background thread: first every album in My Music,
	 * then every playlist, temporary playlists using the TEMP_ variants of the same rules. Each
	 * decision is written with createOrUpdateContainer and posted as
	 * TracksContainerDownloadStatusChangedEvent. An exception for one album is swallowed and the
	 * next album continues; an exception in the playlist pass ends that pass.
	 */
	public static void UpdateDatabase(final Bus bus, final MyMusicManager myMusicManager, final DownloadDb downloadDb,final Connectivity connectivity, final UiSettings uiSettings,  final MelratixApi api, final AuthenticationManager authenticationManager, final MyMusicDb myMusicDb) {

		 Thread t = new Thread() {

    	    @Override
    	    public void run() {
		Looper.prepare(); //For Preparing Message Pool for the child Thread
		ImmutableList<Playlist> playlists = myMusicManager.getPlaylists();
	     
		    ImmutableList<Album> allAlbums = myMusicManager.getAllAlbums();
		    
		    for (Album album : allAlbums) {
		    	try {

				    	DownloadStatus ds = downloadDb.getContainerStatus(album);

			        	int CachedTracks=0;
			        	int DownloadedTracks=0;
			        	ImmutableList<Track> tracks = myMusicManager.getTracks(album, false);


			        	// Offline albums: tracks still UNKNOWN whose cached token is playable are
			        	// queued with addDownloads. Only when none are found and no track is
			        	// QUEUED is the album marked OFFLINE. Example: 10 tracks, 2 UNKNOWN and
			        	// playable, so those 2 are added and the container state is left as it is.
			        	if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {

							  Vector<Track> theTracks=new Vector<Track>();
							  boolean shouldmarkoffline=true;
		        	  
							  for (int y = 0; y < tracks.size(); y++) {
				        		
								  DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;    
								  if (tds == DownloadStatus.UNKNOWN) {
									   TrackToken trackToken = cachedTrackData.getTrackTokenFor(tracks.get(y));
									   // A missing token counts as not playable.
									   boolean playable = trackToken == null || !trackToken.isPlayable() ? false : true;
		    	      			
									   if (playable) {
										   theTracks.add(tracks.get(y)); 
									   }
				        	  
								  }
				          
								  if (tds == DownloadStatus.QUEUED) {
									  shouldmarkoffline=false;
								  }
							  }
		          
							  if (theTracks.size() != 0) {
								  downloadDb.addDownloads(ImmutableList.copyOf(theTracks), album);			    	  
							  } else {
								  if (shouldmarkoffline==true) {
										downloadDb.createOrUpdateContainer(album, DownloadStatus.OFFLINE);		       	    		  
										   bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.OFFLINE));
								   }
							  }

			        	} else {
			        		// Other albums: count DOWNLOADED and CACHED tracks; any other track
			        		// state counts toward neither.
			        		for (int y = 0; y < tracks.size(); y++) {
			        			DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;   
				        	  if (tds == DownloadStatus.DOWNLOADED) { 
			        			  DownloadedTracks++;   
				        	  } else {
			        			  if (tds == DownloadStatus.CACHED) { 
			        				  CachedTracks++; 
			        			  }
				        	  }
			        		}

			        	  	// A partially offline album becomes OFFLINE only when every track is
			        	  	// downloaded; otherwise it keeps its state.
			        	  	if (downloadDb.getContainerStatus(album) == DownloadStatus.PARTIALLY_OFFLINE) {
						          if (DownloadedTracks == tracks.size() && tracks.size() > 0) {
						       	    downloadDb.createOrUpdateContainer(album, DownloadStatus.OFFLINE);
						       	    bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.OFFLINE));
								}
			        	  	} else {
				              // Priority: some but not all cached gives PARTIAL_CACHED, all
				              // downloaded DOWNLOADED, all cached CACHED, anything else UNKNOWN.
				              // Example with 12 tracks: 5 CACHED and 7 DOWNLOADED gives
				              // PARTIAL_CACHED; 12 DOWNLOADED gives DOWNLOADED; 5 DOWNLOADED and
				              // none cached gives UNKNOWN, as does an empty album.
				              if (CachedTracks > 0 && CachedTracks != tracks.size() && tracks.size() > 0) {
				       	    	downloadDb.createOrUpdateContainer(album, DownloadStatus.PARTIAL_CACHED);
				       	    	bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.PARTIAL_CACHED));
				              } else {
				            	  if (DownloadedTracks == tracks.size() && tracks.size() > 0) {
				           	    	downloadDb.createOrUpdateContainer(album, DownloadStatus.DOWNLOADED);
				           	    	bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.DOWNLOADED));
				            	  } else {
				            		  if (CachedTracks == tracks.size() && tracks.size() > 0) {
				               	    	downloadDb.createOrUpdateContainer(album, DownloadStatus.CACHED);
				               	    	bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.CACHED));
				            		  } else {		   
					               	    	downloadDb.createOrUpdateContainer(album, DownloadStatus.UNKNOWN);
					               	    	bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.UNKNOWN));
				            		  }
				            	  }			            	  
				              }
			        	  	}
			        	}	    	
        	  	}
       
				catch (Exception e1) {
				}
			}
		    
		    // Playlist pass; one try covers the whole loop, so the first exception stops the
		    // remaining playlists.
		    try {
		    	  	
		    	  for (Playlist playlistct : playlists) {
		    	   
		    	      DownloadStatus ds = downloadDb.getContainerStatus(playlistct);
		    	      
		    	      // Any TEMP_ state marks a temporary playlist, which keeps to temporary
		    	      // states for every write.
		    	      if (ds == DownloadStatus.TEMP_CACHED || ds == DownloadStatus.TEMP_PARTIAL_CACHED || ds == DownloadStatus.TEMP_PARTIAL_CACHED2 || ds == DownloadStatus.TEMP_PARTIAL || ds == DownloadStatus.TEMP_OFFLINE || ds == DownloadStatus.TEMP_PARTIALLY_OFFLINE || ds == DownloadStatus.TEMP_UNKNOWN || ds == DownloadStatus.TEMP_DOWNLOADED || ds == DownloadStatus.TEMP_DOWNLOADING || ds == DownloadStatus.TEMP_ERROR || ds == DownloadStatus.TEMP_QUEUED || ds == DownloadStatus.TEMP_UNAVAILABLE)  {
		    		     
				    	  int CachedTracks=0;
				          int DownloadedTracks=0;
				          ImmutableList<Track> tracks = myMusicManager.getTracks(playlistct, false);


					      // Same offline rule as albums, but reading TEMP_UNKNOWN and TEMP_QUEUED
					      // track states and writing TEMP_OFFLINE.
					      if (ds == DownloadStatus.TEMP_OFFLINE || ds == DownloadStatus.TEMP_PARTIALLY_OFFLINE) {

				        	  Vector<Track> theTracks=new Vector<Track>();
				        	  boolean shouldmarkoffline=true;

				        	  for (int y = 0; y < tracks.size(); y++) {
				        			  DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;    

				        			  if (tds == DownloadStatus.TEMP_UNKNOWN) {
				    		        		TrackToken trackToken = cachedTrackData.getTrackTokenFor(tracks.get(y));
						              		boolean playable= trackToken == null || !trackToken.isPlayable() ? false : true;
				    	    	      			if (playable==true) {
				    	    	      				theTracks.add(tracks.get(y)); 
				    	    	      			}
				        			  }
				          
				        			  if (tds == DownloadStatus.TEMP_QUEUED) {
				        				  shouldmarkoffline=false;
				        			  }
				        	  }
				          
				        	  if (theTracks.size() != 0) {
				        		  downloadDb.addDownloads(ImmutableList.copyOf(theTracks), playlistct);			    	  
				        	  } else {
					    	    	  if (shouldmarkoffline==true) {
						    	    		downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.TEMP_OFFLINE);		       	    		  
				        					bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.TEMP_OFFLINE));  
						    	    	} 
				        		  }

				        	  } else {
						          // The counts still compare against plain DOWNLOADED and CACHED,
						          // while the resulting states are the TEMP_ ones.
						          for (int y = 0; y < tracks.size(); y++) {
						        		  DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;   
						        		  if (tds == DownloadStatus.DOWNLOADED) { 
					        				  DownloadedTracks++;   
						        		  } else {
					        				  if (tds == DownloadStatus.CACHED) { 
					        					  CachedTracks++; 
					        				  }
						        		  }
					        	  }

						          if (downloadDb.getContainerStatus(playlistct) == DownloadStatus.TEMP_PARTIALLY_OFFLINE) {
							          if (DownloadedTracks == tracks.size() && tracks.size() > 0) {
							       	    downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.TEMP_OFFLINE);
							       	    bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.TEMP_OFFLINE));
							          }
						          } else {
						              if (CachedTracks > 0 && CachedTracks != tracks.size() && tracks.size() > 0) {
							       	    	downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.TEMP_PARTIAL_CACHED);
							       	    	bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.TEMP_PARTIAL_CACHED));
						              } else {
							            	  if (DownloadedTracks == tracks.size() && tracks.size() > 0) {
							           	    	downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.TEMP_DOWNLOADED);
							           	    	bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.TEMP_DOWNLOADED));
							            	  } else {
							            		  if (CachedTracks == tracks.size() && tracks.size() > 0) {
							               	    	downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.TEMP_CACHED);
							               	    	bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.TEMP_CACHED));
							            		  } else {
							            			  downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.TEMP_UNKNOWN);
							            			  bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.TEMP_UNKNOWN));
							            		  }
							            	  }			            	  
							              }
						          }
				        	  }
				      
				      } else {

				    	  // Playlists in a regular state follow exactly the album rules above.
				    	  int CachedTracks=0;
				          int DownloadedTracks=0;
				          ImmutableList<Track> tracks = myMusicManager.getTracks(playlistct, false);

				          if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {

				        	  Vector<Track> theTracks=new Vector<Track>();
				        	  boolean shouldmarkoffline=true;

				        	  for (int y = 0; y < tracks.size(); y++) {
				        			  DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;    

				        			  if (tds == DownloadStatus.UNKNOWN) {
				    		        		TrackToken trackToken = cachedTrackData.getTrackTokenFor(tracks.get(y));
						              		boolean playable= trackToken == null || !trackToken.isPlayable() ? false : true;
				    	    	      			if (playable==true) {
				    	    	      				theTracks.add(tracks.get(y)); 
				    	    	      			}
				        			  }

				        			  if (tds == DownloadStatus.QUEUED) {
				        				  shouldmarkoffline=false;
				        			  }
				        	  }

				        	  if (theTracks.size() != 0) {
				        		  downloadDb.addDownloads(ImmutableList.copyOf(theTracks), playlistct);
				        	  } else {
					    	    	  if (shouldmarkoffline==true) {
						    	    		downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.OFFLINE);
				        					bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.OFFLINE));
						    	    	}
				        		  }

				          } else {
						          for (int y = 0; y < tracks.size(); y++) {
						        		  DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;
						        		  if (tds == DownloadStatus.DOWNLOADED) {
					        				  DownloadedTracks++;
						        		  } else {
					        				  if (tds == DownloadStatus.CACHED) {
					        					  CachedTracks++;
					        				  }
						        		  }
					        	  }

						          if (downloadDb.getContainerStatus(playlistct) == DownloadStatus.PARTIALLY_OFFLINE) {
							          if (DownloadedTracks == tracks.size() && tracks.size() > 0) {
							       	    downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.OFFLINE);
							       	    bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.OFFLINE));
							          }
						          } else {
						              if (CachedTracks > 0 && CachedTracks != tracks.size() && tracks.size() > 0) {
							       	    	downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.PARTIAL_CACHED);
							       	    	bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.PARTIAL_CACHED));
						              } else {
							            	  if (DownloadedTracks == tracks.size() && tracks.size() > 0) {
							           	    	downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.DOWNLOADED);
							           	    	bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.DOWNLOADED));
							            	  } else {
							            		  if (CachedTracks == tracks.size() && tracks.size() > 0) {
							               	    	downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.CACHED);
							               	    	bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.CACHED));
							            		  } else {
							            			  downloadDb.createOrUpdateContainer(playlistct, DownloadStatus.UNKNOWN);
							            			  bus.post(new TracksContainerDownloadStatusChangedEvent(playlistct, DownloadStatus.UNKNOWN));
							            		  }
							            	  }
							              }
						          }
				          }
				      }
		    	  }
			} catch (Exception e) 
			{

			}
		    
    	    }
        };
    	t.start() ;  
		}

	
	
	/**
	 * Refreshes one track's album on a worker thread: the album is refetched by id through the API
	 * and then goes through the same rules as the album pass of UpdateDatabase. API, database and
	 * My Music exceptions are swallowed.
	 */
	public static void UpdateTrackAlbum(final Bus bus, final MyMusicManager myMusicManager, final DownloadDb downloadDb, final Track track,final MelratixApi api) {

		Thread t = new Thread() {

    	    @Override
    	    public void run() {
				
				Looper.prepare(); //For Preparing Message Pool for the child Thread
				
				Vector<Long> vecId = new Vector<Long>();
				vecId.add(track.getAlbum().getId());
				ImmutableList<Long> id = ImmutableList.copyOf(vecId);
				
					try
					{
						ImmutableList<Album> theAlbums=api.getAlbumsById(id);
						// A null or empty lookup leaves the album untouched.
						if(theAlbums==null||theAlbums.isEmpty()==true){}
						else
						{
							Album theAlbum = theAlbums.get(0);
							
							 DownloadStatus ds = downloadDb.getContainerStatus(theAlbum);
						    
						     int CachedTracks=0;
						     int DownloadedTracks=0;
						     ImmutableList<Track> tracks = myMusicManager.getTracks(theAlbum, false);
						    
						    	if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {

					        	  Vector<Track> theTracks=new Vector<Track>();
					        	  boolean shouldmarkoffline=true;

					        	  for (int y = 0; y < tracks.size(); y++) {
					        			  DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;    
					        			 
					        			  if (tds == DownloadStatus.UNKNOWN) {
					    		        		TrackToken trackToken = cachedTrackData.getTrackTokenFor(tracks.get(y));
							              		boolean playable= trackToken == null || !trackToken.isPlayable() ? false : true;
					    	    	      			if (playable==true) {
					    	    	      				theTracks.add(tracks.get(y)); 
					    	    	      			}
					        			  }
					          
					        			  if (tds == DownloadStatus.QUEUED) {
					        				  shouldmarkoffline=false;
					        			  }
					        	  }
					          
					        	  if (theTracks.size() != 0) {
					        		  downloadDb.addDownloads(ImmutableList.copyOf(theTracks), theAlbum);			    	  
					        	  } else {
						    	    	  if (shouldmarkoffline==true) {
						    	    		downloadDb.createOrUpdateContainer(theAlbum, DownloadStatus.OFFLINE);		       	    		  
					        				bus.post(new TracksContainerDownloadStatusChangedEvent(theAlbum, DownloadStatus.OFFLINE));           	    		  
						    	    	}
					        		  }

					        	  } else {
							          for (int y = 0; y < tracks.size(); y++) {
							        		  DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y)) ;   
							        		  if (tds == DownloadStatus.DOWNLOADED) { 
						        				  DownloadedTracks++;   
							        		  } else {
						        				  if (tds == DownloadStatus.CACHED) { 
						        					  CachedTracks++; 
						        				  }
							        		  }
						        	  }

							          if (downloadDb.getContainerStatus(theAlbum) == DownloadStatus.PARTIALLY_OFFLINE) {
								          if (DownloadedTracks == tracks.size() && tracks.size() > 0) {
								       	    downloadDb.createOrUpdateContainer(theAlbum, DownloadStatus.OFFLINE);
								       	    bus.post(new TracksContainerDownloadStatusChangedEvent(theAlbum , DownloadStatus.OFFLINE));
										}
								          } else {
								              // These tests compare with the album's
								              // getTrackCount, not the size of the local track
								              // list. Example: album reports 10 tracks, 8 local
								              // tracks all DOWNLOADED and none cached, so 8
								              // differs from 10 and the state becomes UNKNOWN.
								              if (CachedTracks > 0 && CachedTracks != theAlbum.getTrackCount() && theAlbum.getTrackCount() > 0) {
								       	    	downloadDb.createOrUpdateContainer(theAlbum, DownloadStatus.PARTIAL_CACHED);
								       	    	bus.post(new TracksContainerDownloadStatusChangedEvent(theAlbum, DownloadStatus.PARTIAL_CACHED));
								       	    	} else {		    	    	
								              if (DownloadedTracks == theAlbum.getTrackCount() && theAlbum.getTrackCount() > 0) {
								           	    	downloadDb.createOrUpdateContainer(theAlbum, DownloadStatus.DOWNLOADED);
								           	    	bus.post(new TracksContainerDownloadStatusChangedEvent(theAlbum, DownloadStatus.DOWNLOADED));
							            		  } else {				            	  
								              		if (CachedTracks == theAlbum.getTrackCount() && theAlbum.getTrackCount() > 0) {
								               	    	downloadDb.createOrUpdateContainer(theAlbum, DownloadStatus.CACHED);
								               	    	bus.post(new TracksContainerDownloadStatusChangedEvent(theAlbum, DownloadStatus.CACHED));
								              		} else {		   
								            			  downloadDb.createOrUpdateContainer(theAlbum, DownloadStatus.UNKNOWN);
								               	    	bus.post(new TracksContainerDownloadStatusChangedEvent(theAlbum, DownloadStatus.UNKNOWN));  
								              		}
								              }			            	  
								              }
							          }
					        	  }
						 } 					
			
					} catch (ApiException | DbException | MyMusicException e1) {

					}	
    	    }
    	};
    	t.start() ;    
		 
	}

	 
    /**
     * Resets every album and playlist in My Music to UNKNOWN on a worker thread and posts each
     * change.
     */
    public static void ClearDatabaseContainerStates(final Bus bus, final MyMusicManager myMusicManager, final DownloadDb downloadDb) {

    	Thread t = new Thread() {

    	    @Override
    	    public void run() {
					Looper.prepare(); //For Preparing Message Pool for the child Thread
					
					ImmutableList<Playlist> playlists = myMusicManager.getPlaylists();
					ImmutableList<Album> albums = myMusicManager.getAlbums();
					
					
					// Albums and playlists sit in separate try blocks, so a failure in one list
					// stops the rest of that list but still lets the other run.
					try {
						
						for (Album album : albums) {
							
							downloadDb.createOrUpdateContainer(album, DownloadStatus.UNKNOWN);
							bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.UNKNOWN));
					       
						}
					
					} catch (Exception ex) {}
				
					  
					try {
										
						for (Playlist playlist : playlists) {
					        
							downloadDb.createOrUpdateContainer(playlist, DownloadStatus.UNKNOWN);
							bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.UNKNOWN));
						 
						}
					
					} catch (Exception ex) {}
		 }
    	};
    	t.start() ;    
    }
	
	
	/**
	 * Passes the result on to a ProfilesHeaderFragment held under tag "header" in the current
	 * fragment's child manager; any other header, or none, gets nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		Fragment frag = current != null ? current.getChildFragmentManager().findFragmentByTag("header") : null;
		if (frag instanceof ProfilesHeaderFragment)
			frag.onActivityResult(requestCode, resultCode, data);
		
	}
	

	/**
	 * Opens the account page for the current session's uuid with a view intent; the intent is
	 * built on a worker thread and started through the static activity's runOnUiThread.
	 */
	public void UpgradeClicked() {


		Thread t = new Thread() {

	    	    @Override
	    	    public void run() {
						Looper.prepare(); //For Preparing Message Pool for the child Thread
						
						String url="https://www.streaming-account.example/za/MyAccount?uuid=" + currentSession.uuid;
						
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						activity.runOnUiThread(new Runnable(){

				            @Override
				            public void run() {
						startActivity(i);
				        
				            }

						});
					}
	    	    };
	    	    t.start() ;   
		
	}

	/**
	 * Blocking GET with JSON Accept and Content-Type headers; any exception is printed and yields
	 * null.
	 */
	public HttpResponse httpGetResponse(String URL)
	{
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			org.apache.http.client.methods.HttpGet getMethod = new HttpGet(URL);
			getMethod.setHeader("Accept", "application/json");
			getMethod.setHeader("Content-Type", "application/json");

			HttpResponse response = httpClient.execute(getMethod);
			// The body is consumed and the connection manager shut down in finally, so callers get
			// a status line without readable content.
			if (response.getEntity() != null)
			{
				response.getEntity().consumeContent();
			}
			return response;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}


	/**
	 * Feeds the sidebar playlist section from MyPlaylistsLoader2, filtered in offline mode.
	 */
	private class PlaylistCallbacks implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Playlist>> {

		@Override
		public Loader<TwoStageListLoaderResult<Playlist>> onCreateLoader(int id, Bundle args) {
			
			// In offline mode the menu is filled at once from local My Music playlists, downloaded
			// ones first and temporary ones after, with token data warmed up first, so the sidebar
			// shows content before the loader returns.
			if(uiSettings.isOfflineModeActive()) {
				ImmutableList<Playlist> playlists = myMusicManager.getPlaylists();
                cachedTrackData.warmUpFor(playlists);
				Vector<Playlist> thePlaylists = new Vector<Playlist>();
				thePlaylists.addAll(downloadManager.getDownloadedEntities(playlists));
				thePlaylists.addAll(downloadManager.getTempEntities(playlists));
				final SidebarMenuAdapter menuAdapter = (SidebarMenuAdapter) sidebarAdapters.get(SidebarType.Menu);
				
				menuAdapter.setPlaylists(ImmutableList.copyOf(thePlaylists));
			}
			
			// The loader is created in every mode; its result later overwrites the offline prefill
			// in onLoadFinished.
			return new MyPlaylistsLoader2(SidebarActivity.this, cachedTrackData);
		}

		@Override
		public void onLoadFinished(Loader<TwoStageListLoaderResult<Playlist>> loader, TwoStageListLoaderResult<Playlist> results) {
			final SidebarMenuAdapter menuAdapter = (SidebarMenuAdapter) sidebarAdapters.get(SidebarType.Menu);
			// This branch reads the offlineModeEnabled field kept by offlineModeChanged, while
			// onCreateLoader reads uiSettings directly. Offline results keep downloaded then
			// temporary playlists; online results are shown whole, and a loader exception puts the
			// menu into its error state.
			if(!results.isException()) {
				if(offlineModeEnabled) {
				
					Vector<Playlist> thePlaylists = new Vector<Playlist>(); 
					thePlaylists.addAll(downloadManager.getDownloadedEntities(results.data));
					thePlaylists.addAll(downloadManager.getTempEntities(results.data));
					menuAdapter.setPlaylists(ImmutableList.copyOf(thePlaylists));
			
				} else {
					menuAdapter.setPlaylists(results.data);
				}
			} else {
				menuAdapter.setError();
			}
		}

		@Override
		public void onLoaderReset(Loader<TwoStageListLoaderResult<Playlist>> loader) {}
	}

	/**
	 * Keys of the per-type adapter and listener maps; setSidebarType builds adapters only for Menu
	 * and LastRecentlySearched.
	 */
	private enum SidebarType {
		Menu, LastRecentlySearched, SearchResults
	}

	/**
	 * Rows are menu descriptions, the footer whose view tag is "GoToAllPlaylists", or playlists.
	 * Descriptions with an intent close the drawer, then the upgrade and feedback titles get their
	 * own handling and the rest start the intent; descriptions with only activityClass go through
	 * show.
	 */
	private class MenuOnItemClickListener implements AdapterView.OnItemClickListener {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object obj = parent.getItemAtPosition(position);
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			if(obj instanceof SidebarMenuAdapter.MenuDescription) {
				SidebarMenuAdapter.MenuDescription menuDescription = (SidebarMenuAdapter.MenuDescription) obj;
				if(menuDescription.intent != null) {
					mMenuDrawer.closeMenu();
		
					if(menuDescription.titleResId==R.string.upgrade_title){
						UpgradeClicked();
					}
					else if(menuDescription.titleResId==R.string.feedback_menu_title){
						FeedbackManager.showFeedbackActivity(SidebarActivity.this);
					}
					else
					{
						startActivity(menuDescription.intent);
					}
				}
			    else if(menuDescription.activityClass != null) {
					show(menuDescription);
				}


			} else if("GoToAllPlaylists".equals(view.getTag())) {
				mMenuDrawer.closeMenu();
				// Opens MyMusicFragment with SelectedTabIndex set to 3, using the same slide
				// animations and back-stack naming as doShow.
				Bundle args = new Bundle(1);
				args.putInt("SelectedTabIndex", 3);
				Fragment frag = Fragment.instantiate(SidebarActivity.this, MyMusicFragment.class.getName(), args);
				supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
						.replace(R.id.fragment_container, frag).addToBackStack(frag.getClass().getName()).commit();
			} else if(obj instanceof Playlist) {
				Playlist entity = (Playlist) obj;
				
				EntityViewLauncher.view(SidebarActivity.this, entity);
			}
		}
	}

	/**
	 * Long press on a playlist opens its entity dialog and consumes the event; other rows return
	 * false so default handling applies.
	 */
	private class MenuOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean result = true;
			Object obj = parent.getItemAtPosition(position);
			if(obj instanceof Playlist) {
				Playlist playlist = (Playlist) obj;
				EntityDialogFragment.newInstance(playlist, true).show(SidebarActivity.this);
			} else {
				result = false;
			}
			return result;
		}
	}
	
	


    /**
     * Listener given to the Cast options; a receiver-side disconnect tears down the cast fields.
     */
    private void initCastClientListener() {
        mCastClientListener = new Cast.Listener() {

            @Override
            public void onApplicationStatusChanged() {
            }

            @Override
            public void onVolumeChanged() {
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
            	
            	teardown();
            	
            }
        };
    }	
    
    
    /**
     * Selecting a route builds the listener and the player, reads the device from the route extras
     * and connects through launchReceiver, which needs mSelectedDevice and mCastClientListener set
     * first. Unselecting clears the device and tears down.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            initCastClientListener();
            initRemoteMediaPlayer();
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            Cast.CastOptions apiOptions =
                Cast.CastOptions.builder(mSelectedDevice, mCastClientListener)
                    .setVerboseLoggingEnabled(true)
                    .build();

            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            mSelectedDevice = null;
            teardown();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        }
    }    

/**
 * A new RemoteMediaPlayer per route selection. Its status listener keeps mIsPlaying in step and
 * messages the state machine only when the receiver is idle with reason FINISHED, not after
 * cancel, interruption or error.
 */
private void initRemoteMediaPlayer() {
    mRemoteMediaPlayer = new RemoteMediaPlayer();
    mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
        @Override
        public void onStatusUpdated() {
            MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
            // Playback finished on the receiver: move on to the next track
            if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
            {
            	sm.sendMessage(5);
            }
        	mIsPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;

        }
    });

    mRemoteMediaPlayer.setOnMetadataUpdatedListener(
            new RemoteMediaPlayer.OnMetadataUpdatedListener() {

                @Override
                public void onMetadataUpdated() {}
            }
        );    	
}    

/**
 * Builds and connects a Google API client with the Cast API for the selected device; the outcome
 * arrives in ConnectionCallbacks or ConnectionFailedListener.
 */
private void launchReceiver() {
    Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);

    mConnectionCallbacks = new ConnectionCallbacks();
    ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();
    mApiClient = new GoogleApiClient.Builder(this)
            .addApi(Cast.API, apiOptionsBuilder.build())
            .addConnectionCallbacks(mConnectionCallbacks)
            .addOnConnectionFailedListener(mConnectionFailedListener)
            .build();

    mApiClient.connect();
}

/**
 * On a first connection the default media receiver is launched, passing false for relaunching one
 * already running. On success the session data is stored, applicationStarted tells teardown to
 * stop the app later, and the media channel is attached; launch failures leave the state
 * unchanged.
 */
private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

    @Override
    public void onConnected(Bundle connectionHint) {
        if (mWaitingForReconnect) {
            mWaitingForReconnect = false;

            // Check if the receiver app is still running
            reconnectChannels(connectionHint);
        } else {
            try {
                Cast.CastApi.launchApplication(mApiClient, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, false).setResultCallback(
                        new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    applicationMetadata = result.getApplicationMetadata();
                                    sessionId = result.getSessionId();
                                    applicationStatus = result.getApplicationStatus();
                                    wasLaunched = result.getWasLaunched();
                                    applicationStarted = true;
                                    reconnectChannels(null);
                                }
                            }
                        }
                );
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The next onConnected then takes the reconnect path.
        mWaitingForReconnect = true;
    }
}

	/**
	 * Google Play services callbacks
	 */
	private class ConnectionFailedListener implements
	GoogleApiClient.OnConnectionFailedListener {

		/**
		 * Any connection failure resets the cast fields through teardown.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			teardown();
		}
	} 

    /**
     * Loads a track on the receiver as buffered audio/mp3 with title, artist and album metadata
     * and a cover image URL built from the track id, with autoplay on. A successful load restarts
     * the position poller; an exception thrown by the load call tears cast down.
     */
    public static void playtrack(final Track track, final String strURL) {
	    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
	    mediaMetadata.putString(MediaMetadata.KEY_TITLE, track.getTitle());
	    mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, track.getAlbum().getArtist().getName());
	    mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, track.getAlbum().getTitle());
	    mediaMetadata.putString(MediaMetadata.KEY_ARTIST, track.getArtist().getName());
	    mediaMetadata.addImage(new WebImage(Uri.parse("http://www.streaming.example/photos/tracks/" + track.getId() + "/1080.jpg")));


	    MediaInfo mediaInfo = new MediaInfo.Builder(strURL).setContentType("audio/mp3").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();
		try {
		    mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
		        @Override
		        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
		            if (result.getStatus().isSuccess()) {
		            	

		            	try
		            	{
		            		// Ends the previous polling thread; the exception when none exists yet
		            		// is ignored.
		            		t.interrupt();
		            		
		            	} catch (Exception ebs)
		            	{
		            		
		            	}
		            	
		            	mVideoIsLoaded = true;
		        		
		        		 // Poll the receiver's stream position once a second while media is loaded
		        		 t = new Thread() {

		        		        @Override
		        		        public void run() {
		        		        	Looper.prepare();
		        		             try {

		        		                   while (mVideoIsLoaded) {
		        		                       sleep(1000);
		        		                     
		        		                       activity.runOnUiThread(new Runnable() {
		        		                    	    @Override
		        		                    	    public void run() {
		        		                    	    	try{
		        		                    	       // The stream position in milliseconds is turned into
		        		                    	       // whole seconds; the first PlaybackProgress argument
		        		                    	       // is fixed at 100. Example: a position of 65400
		        		                    	       // gives 65. Exceptions are ignored, so polling goes
		        		                    	       // on.
		        		                    	       PlayerControlsFragment.updateProgressChromecast(new PlaybackProgress(100, track.getLength(), Integer.parseInt((mRemoteMediaPlayer.getApproximateStreamPosition()+""))/1000) , true);
		        		                    	   
		        		                    	    	}
		        		                    	    	catch (Exception tst2e)
		        		                    	    	{
		        		                    	    		
		        		                    	    		
		        		                    	    	}
		        		                    	    }
		        		                    	});
		        		                       
		        		                   }

		        		             } catch (InterruptedException e) {
		        		            	 mVideoIsLoaded = false;
		        		             }

		        		        }
		        		 };
		        		t.start();




		            }
		         }
		    });
	    } catch (Exception e) {
            teardown();
	    }
    }
    
    /**
     * Tears down when the connection hint says the receiver app is no longer running; otherwise
     * registers the remote player for its media namespace. A null player or I/O error is ignored
     * and leaves the channel unattached.
     */
    private void reconnectChannels(Bundle hint) {
        if (hint != null && hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
           teardown();
        } else {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
            } catch (IOException | NullPointerException e) {
            }
        }
    }    
    
    /**
     * Position is in milliseconds as the Cast seek call takes it; it needs a player and a
     * connected client.
     */
    public static void SeekChromecast(long position) {
        mRemoteMediaPlayer.seek(mApiClient, position);
    }
    
    
    
	/**
	 * While a remote player exists, volume keys change the receiver volume by 0.1 on key down,
	 * clamped to 0..1, and are consumed. Example: at 0.95, volume up sets 1.0. Without a player,
	 * key-down events go to the base handlers; key-up events of both keys are consumed either way.
	 * Any exception returns false.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		try {
		    int action = event.getAction();
		    int keyCode = event.getKeyCode();
		    switch (keyCode) {
		        case KeyEvent.KEYCODE_VOLUME_UP:
		            if (action == KeyEvent.ACTION_DOWN) {
		                if(mRemoteMediaPlayer==null) return super.onKeyUp(keyCode, event);
		                double currentVolume = Cast.CastApi.getVolume(mApiClient);
		                if (currentVolume < 1.0) {
		                    try
		                        {
		                        Cast.CastApi.setVolume(mApiClient, Math.min(currentVolume + 0.1, 1.0));	
		                        } catch (Exception ex96)
		                    {
		                    	
		                    }
		                }
		            }
		            break;
		        case KeyEvent.KEYCODE_VOLUME_DOWN:
		            if (action == KeyEvent.ACTION_DOWN) {
		                if(mRemoteMediaPlayer==null) return super.onKeyDown(keyCode, event);
		                double currentVolume = Cast.CastApi.getVolume(mApiClient);
		                if (currentVolume > 0.0) {
		                    try
		                        {
		                		Cast.CastApi.setVolume(mApiClient, Math.max(currentVolume - 0.1, 0.0));
		                        } catch (Exception ex87)
		                    {
		                    	
		                    }
		                }
		            }
		            break;
		        default:
		            result = super.dispatchKeyEvent(event);
		            break;
		   }
		} catch (Exception evv)
        {
        	result=false;
        }
	   return result;
	} 



	 /**
	  * If the receiver app was started and the client is connected or connecting, it stops the
	  * app, detaches the media channel and disconnects. Any still-connected client is then
	  * disconnected, and device, player, reconnect flag and loaded flag are cleared. A
	  * NullPointerException inside is swallowed.
	  */
	 public static void teardown() {
		  try {

		     if (mApiClient != null) {
		          if (applicationStarted) {
		                if (mApiClient.isConnected() || mApiClient.isConnecting()) {
		                     try {
		                          Cast.CastApi.stopApplication(mApiClient, sessionId);
		                          if (mRemoteMediaPlayer != null) {
		                               Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
		                               mRemoteMediaPlayer=null;
		                          }
		                          mApiClient.disconnect();
		                     } catch (IOException | IllegalStateException e) {
		                     }
		                }
		                applicationStarted = false;
		          }
		          if (mApiClient.isConnected() || mApiClient.isConnecting()) {
		               mApiClient.disconnect();
		          }
		     mApiClient=null;  
		     }
		    mSelectedDevice = null;
		    mWaitingForReconnect = false;
		    mRemoteMediaPlayer=null;
		    mVideoIsLoaded=false;
		 }
		catch(NullPointerException ebss)
		{
		
		}
	}	


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		toggleHideyBar();
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	@Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
	    toggleHideyBar();
	    return super.onPrepareOptionsMenu(menu);
	  }
	
	/**
	 * Same rule as the sidebar button: while any of the three filter popups shows, every item only
	 * dismisses filters. Otherwise player (permission-checked), search, share or a
	 * confirm-to-close dialog; unknown ids go to the base class and handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_media_player:
				toggleHideyBar();
			if(
			TrackListFragment.filtershowing==false&&
			AlbumsFragment.filtershowing==false&&
			PlaylistsFragment.filtershowing==false
			)
			{	
				if(permissions.isAllowed(UserPermissions.CanPlay)) {
					PlayerFragment.showPlayer(this);
				}  else {
					showSignUpOverlay(new AccessDeniedEvent(UserPermissions.CanPlay));
				}

			}
			else
			{
				SidebarActivity.DismissFilters(this);
			}
			break;
		case R.id.menu_search:
			toggleHideyBar();
			if(
			TrackListFragment.filtershowing==false&&
			AlbumsFragment.filtershowing==false&&
			PlaylistsFragment.filtershowing==false
			)
			{				
				EntityViewLauncher.viewAdvancedSearch(this);
			}
			else
			{
				SidebarActivity.DismissFilters(this);
			}
			break;
		case R.id.menu_share:
			toggleHideyBar();
			if(
			TrackListFragment.filtershowing==false&&
			AlbumsFragment.filtershowing==false&&
			PlaylistsFragment.filtershowing==false
			)
			{				
				SocialSharingUtil ssu = new SocialSharingUtil(this, entityObject, authenticationManager.getUser());
				ssu.shareContent();
			}
			else
			{
				SidebarActivity.DismissFilters(this);
			}
			break;
		case R.id.menu_close:
			toggleHideyBar();
			if(
			TrackListFragment.filtershowing==false&&
			AlbumsFragment.filtershowing==false&&
			PlaylistsFragment.filtershowing==false
			)
			{						
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Close");
				builder.setMessage("Would you like to close the app?");
				builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					closeApp();
				}
				}
				);
				builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
				}
				}
				);
				builder.create().show();					
			}
			else
			{
				SidebarActivity.DismissFilters(this);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    
	/**
	 * Stops both background services and clears all notifications before finishing and ending the
	 * process.
	 */
	private void closeApp() {
		stopService(new Intent(this, DownloadService.class));
		stopService(new Intent(this, MelratixService2.class));
		notificationManager.cancelAll();
		
		this.finish();
		System.exit(0);
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Bus entry points so code outside the activity can start cast playback or a teardown through
	 * events.
	 */
	@Subscribe
	public void onSideBarPlayTrack(SideBarPlayTrackEvent e) {
		playtrack(e.track,e.strURL);
	}
	
	@Subscribe
	public void onSideBarTearDown(SideBarTearDownEvent e) {
		teardown();
	}
	
	/**
	 * Pressing OK turns caching off in the settings; dismissing the dialog any other way leaves it
	 * on.
	 */
	@Subscribe
	public void onCachingNotSupportedForDevice(CachingNotSupportedForDeviceEvent event) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Auto-Caching");
		builder.setMessage("Unfortunately Auto-Caching is currently not supported on this device.");
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cacheSettings.disableCaching();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Unselecting the route makes the router call onRouteUnselected, which tears cast down.
	 */
	@Subscribe
	public void onDisableChromeCast(DisableChromeCastEvent event) {
    	mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
	}
	
    
    /**
     * Not a toggle: on Lollipop and later it applies immersive-sticky fullscreen when the setting
     * is on and clears the flags when it is off; older versions are left alone. Lifecycle and
     * input handlers call it so the system UI follows the setting.
     */
    public void toggleHideyBar() {
        if (uiSettings.isFullscreenModeActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Immersive sticky mode with hidden status and navigation bars
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

		/**
		 * A touch-down reaching the activity reapplies the flags and is consumed; other actions go
		 * to the base class.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event){
			
		    int action = MotionEventCompat.getActionMasked(event);
		    
		    switch(action) {
		        case (MotionEvent.ACTION_DOWN) :
		        toggleHideyBar();
		        Log.d(TAG, "Action was DOWN");
		        return true;
		        default : 
		          return super.onTouchEvent(event);
		    }      
		}

	/**
	 * Closes whichever of the three fragments' filter popups are open, clearing their
	 * filtershowing flags and setting their back arrow to the actionbar_back bitmap drawn rotated
	 * 270 degrees around its centre. A fragment whose flag is already false keeps its popup and
	 * icon as they are.
	 */
	public static void DismissFilters(Context context1)
	{
		final Context filterContext=context1;
	    BitmapDrawable arrow_down = new BitmapDrawable(filterContext.getResources(),BitmapFactory.decodeResource(filterContext.getResources(), R.drawable.actionbar_back)) {
	    	@Override
	    	public void draw(Canvas canvas) {
	    	    canvas.save();
	    	    canvas.rotate(270f,
	    		  BitmapFactory.decodeResource(filterContext.getResources(),R.drawable.actionbar_back).getWidth()/2,
	    		  BitmapFactory.decodeResource(filterContext.getResources(), R.drawable.actionbar_back).getHeight()/2);
	    	    super.draw(canvas);
	    	    canvas.restore();
	    	}};

	if(TrackListFragment.filterPopupWindow!=null)
	{
		if(TrackListFragment.filtershowing!=false)
	    {
	    	TrackListFragment.filterback.setImageDrawable(arrow_down);
	    	TrackListFragment.filtershowing=false;
	    	TrackListFragment.filterPopupWindow.dismiss();
	    }
	}
	
	if(AlbumsFragment.filterPopupWindow!=null)
	{
		if(AlbumsFragment.filtershowing!=false)
	    {
	    	AlbumsFragment.filterback.setImageDrawable(arrow_down);
	    	AlbumsFragment.filtershowing=false;
	    	AlbumsFragment.filterPopupWindow.dismiss();
	    }
	}
	
	if(PlaylistsFragment.filterPopupWindow!=null)
	{
		if(PlaylistsFragment.filtershowing!=false)
	    {
	    	PlaylistsFragment.filterback.setImageDrawable(arrow_down);
	    	PlaylistsFragment.filtershowing=false;
	    	PlaylistsFragment.filterPopupWindow.dismiss();
	    }	
	}
	}

	/**
	 * Uploads temporary playlists: each is created on the server with its tracks, the local record
	 * is replaced by one carrying the server id, My Music updates are posted, and updatePlaylist
	 * recomputes its state. A failure on one playlist is logged and the loop goes on. Because the
	 * method is synchronized and finally clears the flag, a second caller waits and then runs its
	 * own pass.
	 */
	private static synchronized void SyncTempPlaylists(DownloadDb downloadDb, AuthenticationManager authenticationManager, MyMusicManager myMusicManager, MelratixApi api, MyMusicDb myMusicDb, Bus bus)
	{
		try
		{
			ImmutableList<Playlist> TempPlaylists;
			if(tempPlaylistSyncIsInProgress == false)
			{
				tempPlaylistSyncIsInProgress = true;

				TempPlaylists = downloadDb.getTempPlaylists();

				User user = authenticationManager.getUser();
				for (Playlist playlist : TempPlaylists)
				{
					try
					{
						Vector<Track> vecTracks = new Vector<>();
						try
						{
							vecTracks.addAll(myMusicManager.getTracks(playlist, false));
						} catch (Exception ex04) { throw ex04; }
						ImmutableList<Track> tracks = ImmutableList.copyOf(vecTracks);

						long playlistId = api.createPlaylist(playlist.getTitle(), tracks);
						Playlist playlistNew = new PlaylistBuilder().id(playlistId).title(playlist.getTitle()).trackCountAndLengthFromTracks(tracks).build();
						// When the old playlist was in the user's list, the new one is marked
						// dirty and a PlaylistUpdatedEvent is posted with an empty list, the
						// tracks and true.
						boolean removeduserplaylist = myMusicDb.removePlaylist(user, playlist);
						myMusicDb.removeContainerPlaylist(playlist);
						myMusicDb.addOrUpdatePlaylist(user, playlistNew, tracks);
						bus.post(new MyMusicUpdatedEvent(ImmutableList.of(playlistNew)));
						if (removeduserplaylist == true)
						{
							myMusicDb.markPlaylistDirty(playlistNew, true);
							bus.post(new MyMusicUpdatedEvent(ImmutableList.of(playlistNew)));
							bus.post(new PlaylistUpdatedEvent(playlistNew, ImmutableList.<Track>of(), tracks, true));
						}

						// The new playlist gets its download state from the tracks' stored states.
						updatePlaylist(playlistNew, tracks, downloadDb, bus);

					} catch (Exception ex77)
					{
						try
						{
							Log.i("PlayDup","Exception on UpdateTempPlaylists: " + ex77);
						}
						catch(Exception ex98) { Log.e(TAG,"EXCEPTION: ",ex98); }
					}
				}

				tempPlaylistSyncIsInProgress = false;
			}
		}catch (DbException ex03) { Log.e(TAG,"EXCEPTION: ",ex03); }
		finally { tempPlaylistSyncIsInProgress = false; }
	}

	/**
	 * Same rules as the regular album pass of UpdateDatabase, without the partially-offline check:
	 * PARTIAL_CACHED, DOWNLOADED, CACHED, else UNKNOWN. Example: 4 tracks all CACHED gives CACHED;
	 * 3 DOWNLOADED and 1 CACHED gives PARTIAL_CACHED. Exceptions are swallowed and may leave the
	 * state unwritten.
	 */
	public static void updatePlaylist(Playlist playlist, ImmutableList<Track> tracks, DownloadDb downloadDb, Bus bus)
	{
		int CachedTracks=0;
		int DownloadedTracks=0;
		try
		{
			for (int y = 0; y < tracks.size(); y++) {

				DownloadStatus tds = downloadDb.getTrackStatus(tracks.get(y));
				if (tds == DownloadStatus.DOWNLOADED) {
					DownloadedTracks++;
				} else {
					if (tds == DownloadStatus.CACHED) {

						CachedTracks++;

					}
				}

			}
			if (CachedTracks > 0 && CachedTracks != tracks.size() && tracks.size() > 0) {

				downloadDb.createOrUpdateContainer(playlist, DownloadStatus.PARTIAL_CACHED);
				bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.PARTIAL_CACHED));

			} else {

				if (DownloadedTracks == tracks.size() && tracks.size() > 0) {

					downloadDb.createOrUpdateContainer(playlist, DownloadStatus.DOWNLOADED);
					bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.DOWNLOADED));

				} else {

					if (CachedTracks == tracks.size() && tracks.size() > 0) {
						downloadDb.createOrUpdateContainer(playlist, DownloadStatus.CACHED);
						bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.CACHED));

					} else {

						downloadDb.createOrUpdateContainer(playlist, DownloadStatus.UNKNOWN);
						bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.UNKNOWN));

					}

				}

			}
		}
		catch(Exception ex) {}
	}

	/**
	 * Runs on the worker thread from onResume. Online and not offline: refetches the user; on
	 * success stores it, sets the role from its subscription type, guest if that throws, and
	 * records authenticated=true. On failure it records false and shows a non-cancelable dialog
	 * whose only button closes the app.
	 */
	public void verifyUser(final String message)
	{
		if (connectivity.isOnline() && !settings.isOfflineModeActive()) {
			User latestUser = null;
			try {
				latestUser = api.getUser(authenticationManager.getUser());
			}
			catch (Exception ex) {}

			if (latestUser != null) {
				authenticationManager.setUser(latestUser);
				try {
					permissions.setUserRole(latestUser.getSubscriptionType());
				}
				catch(Exception exv) { permissions.setUserRole("guest"); }
				sharedPreferences.edit().putBoolean("authenticated", true).commit();
			}
			else
			{
				Log.i(TAG ,"Latest User: " + latestUser);
				sharedPreferences.edit().putBoolean("authenticated", false).commit();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(SidebarActivity.this);
						builder.setCancelable(false);
						builder.setTitle("Attention!");
						builder.setMessage(message);
						builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								closeApp();
							}
						});
						builder.create().show();
					}
				});

			}
		}
		else
		{
			// Offline, the same closing dialog appears only when no earlier check recorded
			// authenticated=true.
			if(sharedPreferences.getBoolean("authenticated", false) == true)
			{
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(SidebarActivity.this);
						builder.setCancelable(false);
						builder.setTitle("Attention!");
						builder.setMessage(message);
						builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								closeApp();
							}
						});
						builder.create().show();
					}
				});

			}
		}
	}

	/**
	 * Progress-dialog task that fetches the linked item on worker threads and opens it through
	 * showEntity. Type 0 is a track whose album is fetched next and opened with that track; 1 an
	 * album; 2 an artist; 3 a playlist of deepLinkUsername. Other type values start no thread.
	 */
	public class DeepLinkTask extends TaskProgressDialog.DialogTask {

		/**
		 * Values copied at creation, so the retry buttons can build a new task for the same
		 * request.
		 */
		int intshouldDeepLink=0;
		Connectivity connectivity;
		UiSettings uiSettings;
		long deepLinkId=0;
		MelratixApi api;
		int deepLinkType;
		SidebarActivity activity;

		public DeepLinkTask(Context context, int _shouldDeepLink,Connectivity _connectivity,UiSettings _uiSettings,long _deepLinkId,MelratixApi _api,int _deepLinkType,SidebarActivity _activity) {
			super(context);

			intshouldDeepLink=_shouldDeepLink;
			connectivity=_connectivity;
			uiSettings=_uiSettings;
			deepLinkId=_deepLinkId;
			api=_api;
			deepLinkType=_deepLinkType;
			activity=_activity;
		}

		/**
		 * Shared error dialog; for a guest, Close leads to the login screen.
		 */
		private void showLoadingError() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Availability");
					builder.setMessage(R.string.loading_error);
					builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (isdeeplinkguest == true) {
								switchToLoginActivity();
							}
						}
					});
					builder.create().show();
				}
			});
		}

		/**
		 * Opens the entity, or with a track the album with that track highlighted, on the UI
		 * thread: the fragment manager takes no transaction from the worker threads below.
		 */
		private void showEntity(final EntityObject entity, final Track track) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (track == null) {
						EntityViewLauncher.view(activity, entity);
					} else {
						EntityViewLauncher.view2(activity, entity, track);
					}
				}
			});
		}

		/** Dismisses the progress dialog on the UI thread, for the same reason. */
		private void dismissProgress() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					taskProgressDialog.dismiss();
				}
			});
		}

		@Override
		public Void call() throws Exception {
			// The flag is cleared only on the online path, so retry tasks created in the offline
			// branch still carry 1 and fetch again.
			if(intshouldDeepLink==1)
			{
				if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
					intshouldDeepLink=0;
					Vector<Long> vecIds = new Vector<Long>();
					vecIds.add(deepLinkId);
					final ImmutableList<Long> ids = ImmutableList.copyOf(vecIds);

					if(deepLinkType==0)
					{
						// call only starts a thread and returns; fetching and opening happen later
						// on that thread.
						Thread t = new Thread() {
							@Override
							public void run() {
								Looper.prepare();
								try {

									ImmutableList<Track> tracks = api.getTracksById(ids);
									final ImmutableList<Track> tracks2 = tracks;
									Vector<Long> vecIds2 = new Vector<Long>();
									vecIds2.add(tracks.get(0).getAlbum().getId());
									final ImmutableList<Long> ids2 = ImmutableList.copyOf(vecIds2);
									// The album is fetched on a second thread; the outer finally
									// dismisses the progress dialog as soon as this thread starts,
									// before the album arrives.
									Thread t = new Thread() {
										@Override
										public void run() {
											try {

												Looper.prepare();
												ImmutableList<Album> albums = api.getAlbumsById(ids2);
												showEntity(albums.get(0), tracks2.get(0));

											} catch (ApiException ex1) {
												showLoadingError();
											}
										}
									};
									t.start();
								} catch (Exception ex) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {

											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle("Availability");
											builder.setMessage(R.string.loading_error);
											builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													if (isdeeplinkguest == true) {
														switchToLoginActivity();
													}

												}
											});
											builder.create().show();
										}
									});
								} finally {
									dismissProgress();
								}
							}
						};
						t.start();
					}
					else if(deepLinkType==1)
					{
						Thread t = new Thread() {
							@Override
							public void run() {
								Looper.prepare();
								try {
									ImmutableList<Album> albums = api.getAlbumsById(ids);
									showEntity(albums.get(0), null);


								} catch (Exception ex) {

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle("Availability");
											builder.setMessage(R.string.loading_error);
											builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													if (isdeeplinkguest == true) {
														switchToLoginActivity();
													}

												}
											});
											builder.create().show();
										}
									});

								} finally {
									dismissProgress();
								}
							}
						};
						t.start();
					}
					else if(deepLinkType==2)
					{
						Thread t = new Thread() {
							@Override
							public void run() {
								Looper.prepare();
								try {

									ImmutableList<Artist> artist = api.getArtistsById(ids);
									showEntity(artist.get(0), null);


								} catch (Exception ex) {

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {

											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle("Availability");
											builder.setMessage(R.string.loading_error);
											builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													if (isdeeplinkguest == true) {
														switchToLoginActivity();
													}

												}
											});
											builder.create().show();
										}
									});

								} finally {
									dismissProgress();
								}
							}
						};
						t.start();
					}
					else if(deepLinkType==3)
					{
						Thread t =  new Thread() {
							@Override
							public void run() {
								Looper.prepare();
								try {


									// The playlist endpoint is requested first only for its HTTP
									// status, since httpGetResponse discards the body.
									HttpResponse response = httpGetResponse("https://www.streaming.example/api/users/" + Uri.encode(deepLinkUsername) + "/playlists.json?access_token="+ authenticationManager.getAccessToken() + "&ids=" + ids.get(0).toString());

									// null means the request itself failed.
									if (response == null) {
										showLoadingError();
										return;
									}
									int responsecode = response.getStatusLine().getStatusCode();

									// HTTP 403 shows the restricted-access message; any other
									// status goes on to the API lookup.
									if (responsecode == 403) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {


												AlertDialog.Builder builder = new AlertDialog.Builder(activity);
												builder.setTitle("Availability");
												builder.setMessage(deepLinkUsername + " has restricted access to this playlist");
												builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														if (isdeeplinkguest == true) {
															switchToLoginActivity();
														}

													}
												});
												builder.create().show();
											}
										});
									} else {
										ImmutableList<Playlist> playlistEntities = api.getUserPlaylistsFilterById(deepLinkUsername, "" + ids.get(0));
										showEntity(playlistEntities.get(0), null);
									}


								} catch (Exception ex) {

									// Any failure here, including an empty result, is reported as
									// a playlist that no longer exists.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {

											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle("Availability");
											builder.setMessage("This Playlist no longer exists");
											builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													if (isdeeplinkguest == true) {
														switchToLoginActivity();
													}

												}
											});
											builder.create().show();
										}
									});
								} finally {
									dismissProgress();
								}
							}
						};
						t.start();
					}
				}
				else
				{
					// Offline path: the dialog closes first, then a retry is offered; without
					// network, Try Again starts a new task right away.
					dismissProgress();
					if (!connectivity.isOnline()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle("Connectivity");
								builder.setMessage("Internet connectivity issue.\n\nPlease check your connection and try again");
								builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										taskProgressDialog = TaskProgressDialog.newInstance(new DeepLinkTask(activity, intshouldDeepLink, connectivity, uiSettings, deepLinkId, api, deepLinkType, activity), R.string.deeplink_fetch_data);
										taskProgressDialog.show(DeepLinkTask.this.activity);
									}
								});
								builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (isdeeplinkguest == true) {
											switchToLoginActivity();
										}

									}
								});
								builder.create().show();
							}
						});

					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle("Connectivity");
								builder.setMessage("You have disabled connectivity, the content can\u2019t be loaded");
								builder.setPositiveButton("Enable & Proceed", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// With a network but offline mode on, the button first
										// turns offline mode off so the new task takes the online
										// path.
										uiSettings.deactivateOfflineMode();
										taskProgressDialog = TaskProgressDialog.newInstance(new DeepLinkTask(activity, intshouldDeepLink, connectivity, uiSettings, deepLinkId, api, deepLinkType, activity), R.string.deeplink_fetch_data);
										taskProgressDialog.show(DeepLinkTask.this.activity);
									}
								});
								builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (isdeeplinkguest == true) {
											switchToLoginActivity();
										}

									}
								});
								builder.create().show();
							}

						});

					}
				}
			}
			else {
				// A task created with a cleared flag only closes the dialog.
				dismissProgress();
			}
			return null;
		}

		/**
		 * Results are shown from the worker threads, so there is nothing to do here.
		 */
		@Override
		protected void onSuccess(final Void aVoid) throws Exception {

		}
	}
	
}
