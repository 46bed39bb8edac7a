/*
 * Hosts the full-screen media player: it installs its own action bar view, turns off the sidebar
 * swipe while visible, and fills its layout with a cover or playlist child fragment plus a
 * controls fragment. The boolean playerFlipped records which side is showing. flipCover toggles it
 * and swaps the child fragment. A handler message then updates the shared ControlAnimationState
 * and the action-bar flipper icon, and posts a PlayerFlippedEvent. A bus subscription updates the
 * title, artist and cover icon when the track changes; when a URL can be generated for the track,
 * it also checks device registration and recent account validation, showing a dialog and messaging
 * the state machine if either fails. Lifecycle pairs save and restore shared UI state:
 * onStart/onStop for the action bar custom view, onResume/onPause for the sidebar touch mode.
 */
package de.melratix.androidapp.view.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.playerservice.PlayerError;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.util.ControlAnimationState;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.ViewUtils;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Track;

import images.Images;

import java.io.Serializable;

import javax.inject.Inject;

import main.Main;

import net.simonvt.menudrawer.MenuDrawer;

import org.joda.time.DateTime;

import settings.UiSettings;

public class PlayerFragment extends MelratixFragment implements View.OnClickListener, View.OnLongClickListener {
	public static String TAG = "PlayerFragment";
	/**
	 * Holds the current instance until it is destroyed, so showPlayer calls re-add the same
	 * fragment object while it lives instead of building a new one.
	 */
	private static Fragment fragment;
	/**
	 * Used both as the fragment tag and as the back-stack entry name, so onClick can pop back to
	 * and including this entry by the same class name.
	 */
	public static final String PLAYER_TAG = PlayerFragment.class.getName();

	@Inject DownloadManager downloadManager;
	@Inject DownloadDb downloadDb;
	@Inject MelratixApi api;
	@Inject AuthenticationManager authenticationManager;

	/**
	 * Sidebar touch mode captured in onResume and put back in onPause.
	 */
	private int previousSidebarTouchMode;

	/**
	 * True while the cover side is shown, false for the playlist; saved in onSaveInstanceState and
	 * defaulting to true.
	 */
	private boolean playerFlipped = true;
	/**
	 * Action bar custom view that was in place before onStart swapped in customActionBar; onStop
	 * puts it back.
	 */
	private View previousActionBarCustomView;
	private View customActionBar;
	private TextView titleView;
	private TextView subtitleView;

	@Inject PlayerStateMachine sm;

	/**
	 * Holds the popup most recently shown by NotAllowedToPlayPopup or NotRegisteredPopup.
	 */
	AlertDialog dialog;
	/**
	 * Action view of the tracklist menu item; null until onCreateOptionsMenu runs, which is why
	 * onResume checks it.
	 */
	private ViewAnimator coverIconFlipper;
	private MelratixImageView coverIcon = null;
	@Inject UiSettings uiSettings;
	@Inject SharedPreferences sharedPreferences;
	/**
	 * Filled by isRegisteredDevice with the LastDateOnlinePref preferences each time it is called.
	 */
	public SharedPreferences pref;

	static public void showPlayer(MelratixBaseActivity2 activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Reuses the stored instance while it lives, so repeated calls re-add the same fragment,
		// whose playerFlipped value is kept, rather than a fresh one.
		if (fragment == null)
			fragment = Fragment.instantiate(activity, PlayerFragment.class.getName());
		fragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
						R.anim.slide_out_right).replace(R.id.fragment_container, fragment, PLAYER_TAG)
				.addToBackStack(PLAYER_TAG).commit();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new tracker is created on every start, so one screen view hit is sent each time the
		// player becomes visible.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
		t.setScreenName("Media Player");
		if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
			t.enableAdvertisingIdCollection(true);

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		ActionBar actionBar = getMelratixBaseActivity().getSupportActionBar();
		// The current view is remembered before being replaced, so onStop can hand the action bar
		// back to its previous content.
		previousActionBarCustomView = actionBar.getCustomView();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customActionBar);
	}

	@Override
	public void onStop() {
		super.onStop();

		ActionBar actionBar = getMelratixBaseActivity().getSupportActionBar();
		actionBar.setCustomView(previousActionBarCustomView);

		// The restored view is expected to contain the search widget; it is dimmed to half opacity
		// while offline mode is active and shown at full opacity otherwise.
		View search = previousActionBarCustomView.findViewById(R.id.actionbar_search);
		float alpha = uiSettings.isOfflineModeActive() ? 0.5f : 1.0f;
		ViewUtils.setAlpha(search, alpha);
	}

	@Override
	public void onPause() {
		super.onPause();

		((SidebarActivity) this.getMelratixBaseActivity()).getMenuDrawer().setTouchMode(previousSidebarTouchMode);
	}

	/**
	 * Error type delivered through the activity intent by a player notification; it is read from
	 * the intent only while this field is null.
	 */
	private PlayerError notificationError = null;

	@Override
	public final void onResume() {
		super.onResume();

		MenuDrawer menuDrawer = ((SidebarActivity) getMelratixBaseActivity()).getMenuDrawer();
		// Sidebar swipes are turned off while the player is in front, and the old mode is kept for
		// onPause; the cast requires the host activity to be a SidebarActivity.
		previousSidebarTouchMode = menuDrawer.getTouchMode();
		menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);

		if (this.notificationError == null) {
			// The extra is overwritten with null after reading, so later resumes under the same
			// activity intent do not show the explanation again.
			Intent intent = this.getActivity().getIntent();
			this.notificationError = (PlayerError) intent.getSerializableExtra("PlayerErrorNotificationType");
			intent.putExtra("PlayerErrorNotificationType", (Serializable) null);
		}

		PlayerError error = this.notificationError;
		// Only PingPong is handled and cleared here; any other value stays in notificationError,
		// and the intent is not read again while it is non-null.
		if (error == PlayerError.PingPong) {
			this.notificationError = null;

			// Skips the dialog when a fragment tagged "dialog" is already present.
			if (getFragmentManager().findFragmentByTag("dialog") == null)
				MyAlertDialogFragment.newInstance(R.string.ping_pong_explanation_title,
						R.string.ping_pong_explanation).show(getMelratixBaseActivity());
		}

		NotificationManager nm = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted once the player is visible.
		nm.cancelAll();

		if (coverIconFlipper != null) {
			// Snaps the menu icon to match playerFlipped without playing the flip animation: child
			// 0 for the cover side, child 1 for the playlist side.
			setDisplayedChildWithoutAnimation(coverIconFlipper, playerFlipped ? 0 : 1);
		}

		// Resyncs the shared animation state with the current side so listening child fragments
		// start in the matching state.
		controlAnimationState.flipTo(playerFlipped ? ControlAnimationState.FlipperState.Cover
				: ControlAnimationState.FlipperState.Playlist);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentManager fragmentManager = getChildFragmentManager();

		// The tag "asdf" decides between a first build of the child fragments and re-attaching
		// listeners to children that already exist.
		if (fragmentManager.findFragmentByTag("asdf") == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			PlayerCoverFragment coverFragment = (PlayerCoverFragment) Fragment.instantiate(this.getActivity(),
					PlayerCoverFragment.class.getName());
			// Registered as a listener so the cover fragment receives flip and tap state changes
			// from this fragment's controlAnimationState.
			controlAnimationState.addStateChangeListener(coverFragment);
			fragmentTransaction.add(R.id.player_flipper, coverFragment, "asdf");

			PlayerControlsFragment controlsFragment = (PlayerControlsFragment) Fragment.instantiate(this.getActivity(),
					PlayerControlsFragment.class.getName());
			fragmentTransaction.add(R.id.player_controls_fragment_container, controlsFragment);
			controlAnimationState.addStateChangeListener(controlsFragment);

			fragmentTransaction.commit();
			// Placeholder title until a CurrentTrackChangedEvent supplies the track title;
			// titleView is already set because onCreate ran tryOnCreate.
			titleView.setText("Player");
		} else {
			Fragment flipperFragment = fragmentManager.findFragmentByTag("asdf");
			// Each existing child that implements StateChangeAnimator is removed and then added
			// again, so it ends up attached to this instance's controlAnimationState; other
			// children are skipped.
			if (flipperFragment instanceof ControlAnimationState.StateChangeAnimator) {
				controlAnimationState.removeStateChangeListener((ControlAnimationState.StateChangeAnimator) flipperFragment);
				controlAnimationState.addStateChangeListener((ControlAnimationState.StateChangeAnimator) flipperFragment);
			}
			Fragment controlsFragment = fragmentManager.findFragmentById(R.id.player_controls_fragment_container);
			if (controlsFragment instanceof ControlAnimationState.StateChangeAnimator) {
				controlAnimationState.removeStateChangeListener((ControlAnimationState.StateChangeAnimator) controlsFragment);
				controlAnimationState.addStateChangeListener((ControlAnimationState.StateChangeAnimator) controlsFragment);
			}
		}
	}

	/**
	 * Bus request to flip between cover and playlist, handled by flipPlayer.
	 */
	public static class FlipPlayerEvent {
	}

	/**
	 * Bus notice of a tap on the cover, forwarded to controlAnimationState.tap.
	 */
	public static class CoverTapEvent {
	}

	/**
	 * Posted by the flip handler after each flip, naming the side now shown.
	 */
	public static class PlayerFlippedEvent {
		public enum PlayerSide {
			Cover,
			Tracks
		}

		public final PlayerSide side;

		public PlayerFlippedEvent(PlayerSide side) {
			this.side = side;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On OutOfMemoryError, Images is notified with the Inflate hint and inflation is tried
		// once more; a second failure propagates.
		try {
			setHasOptionsMenu(true);
			return inflater.inflate(R.layout.player, container, false);
		} catch (OutOfMemoryError e) {
			Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
			return inflater.inflate(R.layout.player, container, false);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same single retry as onCreateView: a second OutOfMemoryError from tryOnCreate is not
		// caught.
		try {
			tryOnCreate(savedInstanceState);
		} catch (OutOfMemoryError e) {
			Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
			tryOnCreate(savedInstanceState);
		}

		// With no saved state the player opens on the cover side.
		if (savedInstanceState == null) {
			playerFlipped = true;
		} else {
			playerFlipped = savedInstanceState.getBoolean("playerFlipped", true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("playerFlipped", playerFlipped);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared instance only if it still points at this object, so a different
		// instance stored by showPlayer is kept.
		if (fragment == this)
			fragment = null;
	}

	private void tryOnCreate(Bundle savedInstanceState) {
		// Built in onCreate, before any view exists, because onViewCreated and the track handler
		// write to titleView and subtitleView, and onStart installs this view in the action bar.
		customActionBar = getLayoutInflater(savedInstanceState).inflate(R.layout.player_actionbar, null);
		this.titleView = (TextView) customActionBar.findViewById(R.id.title_view);
		this.subtitleView = (TextView) customActionBar.findViewById(R.id.subtitle_view);
		backButton = (ImageView) customActionBar.findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		backButton.setOnLongClickListener(this);
	}

	@Subscribe
	public final void currentTrackChanged(CurrentTrackChangedEvent ev) {
		// A null track clears the title, subtitle and cover icon instead.
		Track track = ev.track;

		if (track != null) {
			this.titleView.setText(track.getTitle());

			// coverIcon stays null until the options menu is built, so the album image is skipped
			// before that.
			if (coverIcon != null) {
				coverIcon.setPhotoObject(track.getAlbum());
			}
			// If the artist lookup throws, the subtitle is cleared.
			try{
				this.subtitleView.setText(track.getArtist().getName());
			}catch(Exception e)
			{
				this.subtitleView.setText("");
				Log.i(TAG, "Exception: "+e);
			}

		} else {
			if (coverIcon != null) {
				coverIcon.setPhotoObject(null);
			}
			this.titleView.setText("");
			this.subtitleView.setText("");
		}

		// The registration and validation checks run only when generateUrlForTrack returns a
		// non-null URL.
		String s = downloadManager.generateUrlForTrack(track);
		final String strURL = s;
		if (strURL != null) {
			// An unregistered device gets the registration dialog, and a registered one is checked
			// for recent validation; in either failure case message 6 is sent to the player state
			// machine.
			if (isRegisteredDevice() == false) {
				NotRegisteredPopup();
				sm.sendMessage(6);
			} else {
				if (AllowedToPlayTrack() == false) {
					NotAllowedToPlayPopup();
					sm.sendMessage(6);
				}
			}
		}
	}

	private void setDisplayedChildWithoutAnimation(ViewAnimator animator, int displayedChild) {
		// The animations are saved and removed so setDisplayedChild switches instantly; the
		// finally block puts them back even if the switch throws, so later showNext calls still
		// animate.
		final Animation inAnimation = animator.getInAnimation();
		final Animation outAnimation = animator.getOutAnimation();

		try {
			animator.setInAnimation(null);
			animator.setOutAnimation(null);
			animator.setDisplayedChild(displayedChild);
		} finally {
			animator.setInAnimation(inAnimation);
			animator.setOutAnimation(outAnimation);
		}
	}

	private ImageView backButton;

	@Override
	public void onClick(View v) {
		if (v == coverIconFlipper) {
		} else if (v == backButton) {
			// Pops back to the entry named by the class name, the same name showPlayer gave its
			// back-stack entry; INCLUSIVE removes the player entry itself too.
			getFragmentManager().popBackStackImmediate(PlayerFragment.class.getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return ViewUtils.showActionBarHint(v);
	}

	private final ControlAnimationState controlAnimationState = new ControlAnimationState();

	/**
	 * Bound to the thread that created the fragment; it runs after flipCover has committed the
	 * child transaction and reads the already toggled playerFlipped.
	 */
	private final Handler postFlipAnimationHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			controlAnimationState.flipTo(playerFlipped ? ControlAnimationState.FlipperState.Cover
					: ControlAnimationState.FlipperState.Playlist);

			coverIconFlipper
					.setContentDescription(playerFlipped ? getString(R.string.actionbar_longpress_hint_playlist)
							: getString(R.string.actionbar_longpress_hint_cover));
			coverIconFlipper.showNext();

			bus.post(new PlayerFlippedEvent(playerFlipped ? PlayerFlippedEvent.PlayerSide.Cover
					: PlayerFlippedEvent.PlayerSide.Tracks));
		}
	};

	public final void flipCover() {
		// Example: starting from true, one call sets false and puts CurrentPlaylistFragment in the
		// flipper; the handler then moves the state to Playlist and posts PlayerFlippedEvent with
		// Tracks. A second call brings the cover back.
		playerFlipped = !playerFlipped;

		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment oldFragment = fragmentManager.findFragmentByTag("asdf");

		// The outgoing child is unregistered so it stops receiving state changes once replaced.
		if (oldFragment instanceof ControlAnimationState.StateChangeAnimator) {
			controlAnimationState.removeStateChangeListener((ControlAnimationState.StateChangeAnimator) oldFragment);
		}

		Fragment newFragment;

		if (playerFlipped) {
			newFragment = Fragment.instantiate(getActivity(), PlayerCoverFragment.class.getName());
			// Only a new cover fragment is registered as a listener; the playlist fragment is not.
			controlAnimationState.addStateChangeListener((ControlAnimationState.StateChangeAnimator) newFragment);
		} else {
			newFragment = Fragment.instantiate(getActivity(), CurrentPlaylistFragment.class.getName());
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle);
		// Reusing the tag "asdf" lets onViewCreated and the next flip find whichever side is
		// current.
		fragmentTransaction.replace(R.id.player_flipper, newFragment, "asdf");
		fragmentTransaction.commit();

		// The rest of the flip is queued as a message rather than run inline, so it happens on a
		// later pass of the message loop.
		postFlipAnimationHandler.sendEmptyMessage(0);
	}

	@Subscribe
	public void flipPlayer(FlipPlayerEvent event) {
		flipCover();
	}

	@Subscribe
	public void tapCover(CoverTapEvent event) {
		controlAnimationState.tap();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.media_player, menu);
		super.onCreateOptionsMenu(menu, inflater);

		// Adds item id 1 with order 10, kept in the action bar; its action view is replaced below
		// with the cover flipper layout.
		MenuItem tracklistItem = menu.add(Menu.NONE, 1, 10, "Tracklist");
		if (android.os.Build.VERSION.SDK_INT >= 11)
			tracklistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		tracklistItem.setIcon(R.drawable.ic_menu_melratix_track_list);

		// MenuItemCompat applies show-as-action and the action view through the support library,
		// which also covers platforms below API 11 where the direct call above is skipped.
		MenuItemCompat.setShowAsAction(tracklistItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setActionView(tracklistItem, R.layout.cover_flipper_layout);
		final ViewAnimator flipper = (ViewAnimator) MenuItemCompat.getActionView(tracklistItem);
		// Kept so onResume and the flip handler can update the icon, and so track changes can set
		// the album image on coverIcon.
		coverIconFlipper = flipper;
		coverIcon = (MelratixImageView) flipper.findViewById(R.id.cover_icon);

		flipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the icon flips the player directly; flipPlayer ignores its event
				// argument.
				flipPlayer(null);
			}
		});
		flipper.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return ViewUtils.showActionBarHint(v);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here; every selection goes to the superclass.
		switch (item.getItemId()) {
		default:

			return super.onOptionsItemSelected(item);
		}
	}

	public boolean AllowedToPlayTrack() {
		// A missing last_registered_date defaults to 0, the epoch, which falls before the cutoff,
		// so the account counts as not recently validated.
		DateTime dtLastKnownRegisteredDate = new DateTime(
				this.sharedPreferences.getLong("last_registered_date", 0));
		Log.i(TAG, "" + "LastKnownRegisteredDate: " + dtLastKnownRegisteredDate);
		DateTime now = DateTime.now();
		Log.i(TAG, "" + "Now: " + now);
		// The cutoff is three weeks before now.
		DateTime WeekAgo = now.minusWeeks(3);
		Log.i(TAG, "" + "WeekAgo: " + WeekAgo);

		boolean canAudioStream = authenticationManager.getUser().getValidUntil().isAfterNow();
		// Both must hold: the last validation is newer than the cutoff and the user's validUntil
		// lies in the future. Example: validated 10 days ago with validUntil next month gives
		// true; validated 25 days ago gives false whatever validUntil is.
		if (dtLastKnownRegisteredDate.getMillis() > WeekAgo.getMillis() & canAudioStream) {
			// play the track
			return true;
		} else {
			return false;
		}
	}

	public boolean isRegisteredDevice() {
		this.pref = getActivity().getSharedPreferences("LastDateOnlinePref", getActivity().MODE_PRIVATE);
		// A missing Registered flag counts as registered.
		boolean fRslt = pref.getBoolean("Registered", true);
		return fRslt;
	}

	public void NotAllowedToPlayPopup() {

		// OK only dismisses; Settings opens the system settings screen with
		// FLAG_ACTIVITY_NEW_TASK. The dialog is kept in the dialog field.
		AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
		alert_box.setTitle("Account validation required");
		alert_box
				.setMessage("We noticed that you have not been online in quite some time.\n\nPlease connect to the internet so that we can validate your account.");
		alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		alert_box.setNegativeButton("Settings", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			}
		});
		dialog = alert_box.create();
		dialog.show();
	};

	public void NotRegisteredPopup() {

		// OK only dismisses; Manage opens device management through EntityViewLauncher with the
		// injected API client.
		AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
		alert_box.setTitle("Device Restriction");
		alert_box
				.setMessage("This device is not registered for offline playback.\n\nPlease register this device to allow playback of offline content.");
		alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		alert_box.setNegativeButton(R.string.Manage, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				EntityViewLauncher.viewDeviceManagement(getMelratixBaseActivity(), api);
			}
		});

		dialog = alert_box.create();
		dialog.show();
	};

}
