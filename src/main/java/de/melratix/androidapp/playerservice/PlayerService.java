/*
 * Android service that lets bound clients and notification buttons drive a playback state machine
 * by posting numbered messages with Bundle payloads. It subscribes to bus events for player state,
 * current track, mode, playlist and errors. In response it keeps a foreground notification with
 * the album cover in step, and persists the playlist, current index and modes to the track
 * database and shared preferences through background tasks. onCreate starts the machine, registers
 * the subscribers, restores the saved playlist and builds the audio stream server; onDestroy
 * unregisters them and shuts the server down. In radio modes the full track list lives on the
 * machine, and the machine is fed at most six tracks of it at a time.
 */
package de.melratix.androidapp.playerservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.DownloadService;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.BasicTracksContainer;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.playerservice.events.PlayerErrorEvent;
import de.melratix.androidapp.playerservice.events.PlayerModeChangedEvent;
import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;
import de.melratix.androidapp.playerservice.events.PlaylistChangedEvent;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.MelratixService2;
import de.melratix.androidapp.util.codec.Codec;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.DownloadQueueFragment;
import de.melratix.androidapp.view.fragment.PlayerFragment;
import de.melratix.androidapp.webserver.AudioStreamServer;
import de.melratix.androidapp.webserver.CachingTracksManager;
import de.melratix.androidapp.webserver.OfflineTrackManager;

import domain.models.Track;
import domain.models.TracksContainer;

import events.Bus;

import images.Aspect;
import images.Images;
import images.PhotoObject;
import images.SimpleManagedImageView;
import images.SizeHint;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

/**
 * onCreate reads the injected fields right after super.onCreate(), so injection must already have
 * filled them by then.
 */
@Singleton
public class PlayerService extends MelratixService2 implements PlayerController {
	public static String TAG = "PlayerService";
	/**
	 * Every onBind returns this same binder, so each in-process client reaches this one instance
	 * through LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	//CHECKSTYLE:OFF
	@Inject PlayerStateMachine sm;
	@Inject Bus bus;
	@Inject StorageManager storageManager;
	@Inject TracksDb tracksDb;
	@Inject SharedPreferences sharedPreferences;
	@Inject OfflineTrackManager offlineTrackManager;
	@Inject CachingTracksManager cachingTracksManager;
	@Inject TrackPlayingTracker trackPlayingTracker;
	@Inject DownloadDb downloadDb;
	@Inject MyMusicManager myMusicManager;
	@Inject Connectivity connectivity;
	@Inject UiSettings uiSettings;
	@Inject MelratixApi api;
	@Inject AuthenticationManager authenticationManager;
	@Inject DownloadManager downloadManager;
	@Inject Provider<Codec> codecProvider;
	@Inject CurrentCallTracker currentCallTracker;
	@Inject ExecutorService executorService;
	@Inject MyMusicDb myMusicDb;
	@Inject PlayTimeTracker playTimeTracker;
	//CHECKSTYLE:ON

	private AudioStreamServer audioStreamServer;

	/**
	 * Receives the audio-becoming-noisy and phone-state broadcasts; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private final PlayerBroadcastReceiver playerBroadcastReceiver = new PlayerBroadcastReceiver();
	/**
	 * notificationBuilder and notifiedPhotoObject are read and written only under
	 * notificationLock. sendForegroundNotification sets them, clearForegroundNotification nulls
	 * them, and the cover callback checks them to decide whether a late bitmap still belongs on
	 * the shown notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private final Object notificationLock = new Object();
	private PhotoObject notifiedPhotoObject;

	@Override
	public void onCreate() {
		super.onCreate();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(playerBroadcastReceiver, filter);
		// The machine is started before the loader task below posts its restore messages to it.
		sm.start();
		// Registering on the bus is what delivers the @Subscribe handlers further down; the three
		// trackers are registered here too and unregistered together in onDestroy.
		bus.register(this);
		bus.register(trackPlayingTracker);
		bus.register(currentCallTracker);
		bus.register(playTimeTracker);
		// Restores the saved playlist, index and modes off the main thread; see
		// PlaylistLoaderTask.
		new PlaylistLoaderTask(this).execute();
		// The stream server is assigned only at the end of onCreate, which is why onDestroy checks
		// it for null.
		audioStreamServer = new AudioStreamServer(offlineTrackManager, cachingTracksManager, storageManager, tracksDb, downloadDb,
				bus, myMusicManager, connectivity, uiSettings, api, authenticationManager, myMusicDb, codecProvider);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(playerBroadcastReceiver);
		bus.unregister(this);
		bus.unregister(trackPlayingTracker);
		bus.unregister(currentCallTracker);
		bus.unregister(playTimeTracker);
		if (audioStreamServer != null) {
			audioStreamServer.shutdown();
		}
		super.onDestroy();
	}

	//CHECKSTYLE:OFF
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Notification buttons start this service with a "PlayerAction" extra holding a machine
		// message code; -1 means the extra is absent, so other start intents leave the machine
		// alone.
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			int playerMessage = intent.getIntExtra("PlayerAction", -1);
			if (playerMessage != -1) {
				sm.sendMessage(playerMessage);
			}

			// While downloads are active and background mode is off, each start command reposts
			// the download notification under id 1001. Its content depends on whether the user
			// paused the downloads.
			if (downloadManager != null && !downloadManager.getActiveDownloads().isEmpty() && !uiSettings.isBackgroundModeActive()) {
				// Paused branch: the notification offers a resume button that starts
				// DownloadService with "StartAction", and the manager is marked paused.
				if (downloadManager.getDownloadProcessState() == DownloadProcessState.USER_PAUSED) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
					builder.setContentTitle("Downloads Paused");
					builder.setTicker(getString(R.string.pausing_download));
					// On API 21 and later the noti_24 drawable is used for both icons; older
					// versions use icon_melratix.
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.noti_24);
						builder.setLargeIcon(LargeNotificationIcon);
						builder.setSmallIcon(R.drawable.noti_24);
					} else {
						Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_melratix);
						builder.setLargeIcon(LargeNotificationIcon);
						builder.setSmallIcon(R.drawable.icon_melratix);
					}
					builder.setOnlyAlertOnce(true);
					builder.setOngoing(true);
					// Tapping the notification opens SidebarActivity on the download queue
					// fragment.
					Intent notificationIntent = new Intent(this, SidebarActivity.class);
					notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());
					PendingIntent pending = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					builder.setContentIntent(pending);
					Intent resumeIntent = new Intent(this, DownloadService.class).setAction("StartAction");
					PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, resumeIntent, 0);
					builder.addAction(R.drawable.download_play, getString(R.string.resume_downloading), resumePendingIntent);
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
					// Both branches use id 1001, so the paused and running notifications replace
					// each other instead of stacking.
					mNotificationManager.notify(1001, builder.build());
					downloadManager.setDownloadingPaused(true);
				} else {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
					builder.setContentTitle(getString(R.string.downloading_track));
					builder.setTicker(getString(R.string.starting_download));
					builder.setSmallIcon(R.drawable.icon_melratix);
					builder.setOnlyAlertOnce(true);
					builder.setOngoing(true);
					// The static downloadingTrack may be null; only when it is set does the
					// notification get an indeterminate progress bar and an "artist - title" line.
					if (DownloadService.downloadingTrack != null) {
						builder.setProgress(0, 0, true);
						builder.setContentText(DownloadService.downloadingTrack.getArtist().getName() + " - "
								+ DownloadService.downloadingTrack.getTitle());
					}
					Intent notificationIntent = new Intent(this, SidebarActivity.class);
					notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());
					PendingIntent pending = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					builder.setContentIntent(pending);
					Intent pauseIntent = new Intent(this, DownloadService.class).setAction("PauseAction");
					PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
					builder.addAction(R.drawable.notification_pause, getString(R.string.pause_downloading), pausePendingIntent);
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(1001, builder.build());
					downloadManager.setDownloadingPaused(false);
				}
			}
		}
		// START_STICKY lets the system restart the service after killing it, possibly with a null
		// intent, which the null check above covers.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void addTracks(ImmutableList<Track> tracks) {
		// Each manual queue edit switches artist radio off before posting, so editing the queue
		// leaves artist-radio mode.
		sm.setIsArtistRadioOn(false);
		Message m = sm.obtainMessage(4);
		m.getData().putSerializable("tracks", tracks);
		sm.sendMessage(m);
	}

	@Override
	public void addTracksNext(ImmutableList<Track> tracks) {
		sm.setIsArtistRadioOn(false);
		// Same as addTracks, but posted with code 13.
		Message m = sm.obtainMessage(13);
		m.getData().putSerializable("tracks", tracks);
		sm.sendMessage(m);
	}

	@Override
	public void replaceTracks(ImmutableList<Track> tracks) {
		sm.setIsArtistRadioOn(false);
		Message m = sm.obtainMessage(7);
		m.getData().putSerializable("tracks", tracks);
		sm.sendMessage(m);
	}

	@Override
	public void playTracks(ImmutableList<Track> tracks, TracksContainer container, int currentTrackPosition) {
		sm.setIsArtistRadioOn(false);
		sm.setIsGenreRadioOn(false);
		Message m = sm.obtainMessage(12);
		Bundle data = m.getData();
		data.putInt("current_track", currentTrackPosition);
		data.putSerializable("tracks", tracks);
		data.putSerializable("tracks_container", container);
		sm.sendMessage(m);
	}

	@Override
	public void playArtistRadioTracks(ImmutableList<Track> entireTrackList, TracksContainer container, Track currentTrack) {
		// The full list and the current track are kept on the machine; only a window of the first
		// six tracks is sent. With 10 tracks the window is tracks 0 to 5; with 4 tracks it is all
		// 4.
		sm.setIsArtistRadioOn(true);
		sm.setIsGenreRadioOn(false);
		// Only the artist path clears the genre selection; playGenreRadioTracks leaves it as it
		// is.
		sm.radioGenreSelection = null;
		sm.currentTrack = currentTrack;
		sm.entireArtistRadioTrackList = entireTrackList;
		Message m = sm.obtainMessage(12);
		Bundle data = m.getData();
		// The start index is the current track's position in the full list, not in the six-track
		// window.
		data.putInt("current_track", sm.entireArtistRadioTrackList.indexOf(currentTrack));
		if (sm.entireArtistRadioTrackList.size() < 6) {
			data.putSerializable("tracks", sm.entireArtistRadioTrackList.subList(0, sm.entireArtistRadioTrackList.size()));
		} else {
			data.putSerializable("tracks", sm.entireArtistRadioTrackList.subList(0, 6));
		}
		data.putSerializable("tracks_container", container);
		sm.sendMessage(m);
	}

	@Override
	public void playGenreRadioTracks(ImmutableList<Track> entireTrackList, TracksContainer container, Track currentTrack) {
		sm.setIsArtistRadioOn(false);
		sm.setIsGenreRadioOn(true);
		sm.currentTrack = currentTrack;
		sm.entireGenreRadioTrackList = entireTrackList;
		Message m = sm.obtainMessage(12);
		Bundle data = m.getData();
		data.putInt("current_track", sm.entireGenreRadioTrackList.indexOf(currentTrack));
		if (sm.entireGenreRadioTrackList.size() < 6) {
			data.putSerializable("tracks", sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size()));
		} else {
			data.putSerializable("tracks", sm.entireGenreRadioTrackList.subList(0, 6));
		}
		data.putSerializable("tracks_container", container);
		sm.sendMessage(m);
	}

	public boolean isArtistRadioOn() {
		return sm.isArtistRadioOn();
	}

	public boolean isGenreRadioOn() {
		return sm.isGenreRadioOn();
	}

	@Override
	public void previous() {
		sm.sendMessage(2);
	}

	@Override
	public void next() {
		sm.sendMessage(1);
	}

	@Override
	public void play() {
		sm.sendMessage(3);
	}

	@Override
	public void setCurrentTrack(int position) {
		if (isArtistRadioOn()) {
			Message m = sm.obtainMessage(12);
			Bundle data = m.getData();
			data.putInt("current_track", 0);
			if (sm.entireArtistRadioTrackList.size() < 6) {
				data.putSerializable("tracks", sm.entireArtistRadioTrackList.subList(0, sm.entireArtistRadioTrackList.size()));
			} else {
				data.putSerializable("tracks", sm.entireArtistRadioTrackList.subList(0, 6));
			}
			data.putSerializable("tracks_container", null);
			sm.sendMessage(m);
		} else if (isGenreRadioOn()) {
			Message m = sm.obtainMessage(12);
			Bundle data = m.getData();
			data.putInt("current_track", 0);
			if (sm.entireGenreRadioTrackList.size() < 6) {
				data.putSerializable("tracks", sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size()));
			} else {
				data.putSerializable("tracks", sm.entireGenreRadioTrackList.subList(0, 6));
			}
			data.putSerializable("tracks_container", null);
			sm.sendMessage(m);
		} else {
			Message m = sm.obtainMessage(8);
			m.getData().putInt("current_track", position);
			sm.sendMessage(m);
			if (sm.getPlayerStatus() == PlayerStatus.Paused) {

			}
		}
	}

	@Override
	public PlaybackProgress getPlaybackProgress() {
		// Read straight from the machine, not through a message, so the caller gets the machine's
		// current value at once.
		return sm.getPlaybackProgress();
	}

	@Override
	public void seekTo(int positionSeconds) {
		Message m = sm.obtainMessage(9);
		m.getData().putInt("seek_to", positionSeconds);
		sm.sendMessage(m);
	}

	@Override
	public void setShuffle(boolean enabled) {
		Message m = sm.obtainMessage(10);
		m.getData().putBoolean("shuffle", enabled);
		sm.sendMessage(m);
	}

	@Override
	public void setRepeatMode(RepeatMode repeatMode) {
		Message m = sm.obtainMessage(10);
		m.getData().putSerializable("repeat", repeatMode);
		sm.sendMessage(m);
	}

	@Subscribe
	public void persistPlayerMode(PlayerModeChangedEvent event) {
		new PlayerModeSaverTask(this, event.repeatMode, event.shuffle).execute();
	}

	@Subscribe
	public void persistPlaylist(PlaylistChangedEvent event) {
		new PlaylistSaverTask(this, event.playlist, event.container).execute();
	}

	@Subscribe
	public void playerStateChanged(PlayerStateChangedEvent event) {
		if (event.newStatus == PlayerStatus.Playing) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			sendForegroundNotification(event.currentTrack);

		} else {
			clearForegroundNotification();
		}
	}

	@Subscribe
	public void currentTrackChanged(CurrentTrackChangedEvent event) {
		if (sm.getPlayerStatus() == PlayerStatus.Playing && event.track != null) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			sendForegroundNotification(event.track);
			if (isArtistRadioOn()) {
				// This compares by reference, so an equal but distinct Track object counts as a
				// change. The track is remembered, so the restart's own event restarts nothing.
				if (sm.currentTrack != event.track) {
					sm.currentTrack = event.track;
					setCurrentTrack(sm.entireArtistRadioTrackList.indexOf(event.track));
				}
			} else if (isGenreRadioOn()) {
				if (sm.currentTrack != event.track) {
					sm.currentTrack = event.track;
					setCurrentTrack(sm.entireGenreRadioTrackList.indexOf(event.track));
				}
			}
		} else {
			clearForegroundNotification();
		}
		// The index is saved for every event, whatever the player status, so the stored position
		// follows the machine.
		new CurrentTrackSaverTask(this, event.index).execute();
	}

	@Subscribe
	public void playerErrorOccurred(PlayerErrorEvent event) {
		if (event.type.notificationType == PlayerError.NotificationType.Toast && event.type == PlayerError.Unavailable) {
			Toast.makeText(this, getResources().getString(R.string.generic_player_error), Toast.LENGTH_SHORT).show();
		} else {
			sm.sendMessage(11);
			if (event.type.notificationType != PlayerError.NotificationType.None) {
				String errorString;
				// Message choice: resource id -1 gives the generic player error text and 1 gives
				// the generic error text. Any other id is formatted with additionalInfo as
				// arguments, so additionalInfo must be non-null in that case.
				if (event.type.messageResourceId != -1) {
					if (event.type.messageResourceId != 1) {
						errorString = getString(event.type.messageResourceId, event.additionalInfo.toArray());
					} else {
						errorString = getString(R.string.generic_error);
					}
				} else {
					errorString = getString(R.string.generic_player_error);
				}
				if (event.type.notificationType == PlayerError.NotificationType.Toast) {
					Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
				} else if (event.type.notificationType == PlayerError.NotificationType.Notification && event.type.messageResourceId != -1) {
					showErrorNotification(event.type.messageResourceId, errorString, event.type);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showErrorNotification(int id, String message, PlayerError errorType) {
		Intent intent = new Intent(this, SidebarActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("PlayerErrorNotificationType", errorType);
		intent.putExtra("fragment", PlayerFragment.class.getName());
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notif;

		// On API 21 and later the large icon is noti_24, while the small icon stays icon_melratix.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.noti_24);
			notif = new NotificationCompat.Builder(this).setLargeIcon(LargeNotificationIcon).setSmallIcon(R.drawable.icon_melratix)
					.setContentTitle(getString(R.string.player_error_notification_title)).setContentText(message).setTicker(message)
					.setContentIntent(pendingIntent).setOngoing(true).build();
		} else {
			Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_melratix);
			notif = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon_melratix).setLargeIcon(LargeNotificationIcon)
					.setContentTitle(getString(R.string.player_error_notification_title)).setContentText(message).setTicker(message)
					.setContentIntent(pendingIntent).setOngoing(true).build();
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notif);
	}

	/**
	 * State is nulled under the lock, so a cover that arrives afterwards finds no builder and is
	 * dropped; stopForeground(true) also removes the notification.
	 */
	private void clearForegroundNotification() {
		synchronized (notificationLock) {
			notificationBuilder = null;
			notifiedPhotoObject = null;
		}
		stopForeground(true);
	}

	@SuppressWarnings("deprecation")
	private void sendForegroundNotification(Track track) {
		final String artistName = track.getArtist().getName();
		final String trackTitle = track.getTitle();
		String alertText = artistName + " - " + trackTitle;
		String albumTitle = track.getAlbum().getTitle();
		Intent intent = new Intent(this, SidebarActivity.class);
		intent.putExtra("fragment", PlayerFragment.class.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent playerIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Previous, pause and next target this service with PlayerAction codes 2, 11 and 1, which
		// onStartCommand forwards to the machine. Each uses its own request code because
		// PendingIntent matching ignores extras; with one shared code the three buttons would
		// collapse into a single intent.
		Intent prevActionIntent = new Intent(this, PlayerService.class);
		prevActionIntent.putExtra("PlayerAction", 2);
		PendingIntent prevIntent = PendingIntent.getService(this, 2, prevActionIntent, 0);

		Intent pauseActionIntent = new Intent(this, PlayerService.class);
		pauseActionIntent.putExtra("PlayerAction", 11);
		PendingIntent pauseIntent = PendingIntent.getService(this, 11, pauseActionIntent, 0);

		Intent nextActionIntent = new Intent(this, PlayerService.class);
		nextActionIntent.putExtra("PlayerAction", 1);
		PendingIntent nextIntent = PendingIntent.getService(this, 1, nextActionIntent, 0);

		Notification notif;
		synchronized (notificationLock) {
			// Records which album this notification shows, so the cover callback can check it
			// still matches.
			notifiedPhotoObject = track.getAlbum();
			// A new builder each time: addAction appends, so a kept one would gather the buttons of
			// every earlier call.
			notificationBuilder = new NotificationCompat.Builder(this);
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.noti_24);
				notif = notificationBuilder.setSmallIcon(R.drawable.noti_24).setLargeIcon(LargeNotificationIcon).setContentTitle(trackTitle)
						.setContentInfo(albumTitle).setContentText(artistName).setTicker(alertText).setContentIntent(playerIntent)
						.setOngoing(true).setOnlyAlertOnce(true)
						.addAction(R.drawable.notification_previous, getString(R.string.notification_previous), prevIntent)
						.addAction(R.drawable.notification_pause, getString(R.string.notification_pause), pauseIntent)
						.addAction(R.drawable.notification_next, getString(R.string.notification_next), nextIntent)
						.setPriority(Notification.PRIORITY_HIGH).build();
			} else {
				Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_melratix);
				// Before API 21 no large icon is set at this point; the cover loaded later can
				// still supply one.
				notif = notificationBuilder.setSmallIcon(R.drawable.icon_melratix).setLargeIcon(null).setContentTitle(trackTitle)
						.setContentInfo(albumTitle).setContentText(artistName).setTicker(alertText).setContentIntent(playerIntent)
						.setOngoing(true).setOnlyAlertOnce(true)
						.addAction(R.drawable.notification_previous, getString(R.string.notification_previous), prevIntent)
						.addAction(R.drawable.notification_pause, getString(R.string.notification_pause), pauseIntent)
						.addAction(R.drawable.notification_next, getString(R.string.notification_next), nextIntent)
						.setPriority(Notification.PRIORITY_HIGH).build();
			}
		}
		// Any Throwable from startForeground is swallowed, and the cover load below still runs.
		try {
			startForeground(1, notif);
		} catch (Throwable e) {
		}
		// The cover is requested as a square of the system's large-icon height.
		final int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
		// The cover is loaded only on API 11 and later.
		if (android.os.Build.VERSION.SDK_INT >= 11) {

			// Adapts the image loader to the notification: both the placeholder and the final
			// image go through addBitmapToNotification.
			SimpleManagedImageView managedImageView = new SimpleManagedImageView() {
				@Override
				public int getWidth() {
					return height;
				}

				@Override
				public int getHeight() {
					return height;
				}

				@Override
				public void setPlaceholder(Bitmap bitmap) {
					addBitmapToNotification(bitmap);
				}

				// Only updates the notification if it still shows the album the cover was loaded for
				private void addBitmapToNotification(Bitmap bitmap) {
					synchronized (notificationLock) {
						try {
							// Reposting from the shared builder keeps the earlier texts and
							// actions and only swaps the large icon.
							if (track.getAlbum().equals(notifiedPhotoObject) && bitmap != null) {
								if (!bitmap.isRecycled() && notificationBuilder != null) {
									notificationBuilder.setLargeIcon(bitmap);
									startForeground(1, notificationBuilder.build());
								}
							}
						} catch (Throwable t) {
							if (!"Can't parcel a recycled bitmap".equals(t.getMessage())) {
							}
						}
					}
				}

				@Override
				public void setImage(Bitmap bitmap) {
					addBitmapToNotification(bitmap);
				}
			};
			// Images is fetched from Main.get and loads the album at list size into the square
			// view above.
			Images images = Main.get(Images.class);
			images.loadPhotoObject(managedImageView, track.getAlbum(), Aspect.Square, SizeHint.LIST);
		}
	}

	public class LocalBinder extends Binder {
		/**
		 * Returns the service as a PlayerController for clients bound in the same process.
		 */
		public PlayerController getService() {
			return PlayerService.this;
		}
	}

	/**
	 * Restores state at startup: the tracks stored under PLAYER_PLAYLIST are sent as a replace
	 * (code 7) with container and index, followed by a code 10 mode message. Missing keys default
	 * to index -1, shuffle off and REPEAT_OFF.
	 */
	public class PlaylistLoaderTask extends DaggerAsyncTask<Void> {

		public PlaylistLoaderTask(Context context) {
			super(context, executorService);
		}

		@Override
		public Void call() throws Exception {
			ImmutableList<Track> tracks = tracksDb.getContainerTracks(Playlist.PLAYER_PLAYLIST);
			int currentTrack = sharedPreferences.getInt("PlayerCurrentTrack", -1);
			boolean shuffleEnabled = sharedPreferences.getBoolean("PlayerShuffleEnabled", false);
			// Reads back the name that PlayerModeSaverTask stores; valueOf throws if the stored
			// string names no RepeatMode.
			RepeatMode repeatMode = RepeatMode.valueOf(sharedPreferences.getString("PlayerRepeatMode", RepeatMode.REPEAT_OFF.toString()));
			long containerId = sharedPreferences.getLong("PlayerCurrentTracksContainerId", -1);
			int containerType = sharedPreferences.getInt("PlayerCurrentTracksContainerType", -1);
			int containerTrackCount = sharedPreferences.getInt("PlayerCurrentTracksContainerTrackCount", -1);
			TracksContainer container = null;
			// A container is rebuilt only when an id was saved; PlaylistSaverTask removes the key
			// for a null container, so the restore then carries none.
			if (containerId != -1) {
				container = new BasicTracksContainer(containerId, TracksContainer.ContainerType.fromTypeId(containerType), containerTrackCount);
			}
			Message m = sm.obtainMessage(7);
			m.getData().putSerializable("tracks", ImmutableList.copyOf(tracks));
			m.getData().putSerializable("tracks_container", container);
			m.getData().putInt("current_track", currentTrack);
			sm.sendMessage(m);
			// A fresh message is obtained because the first one has already been handed to the
			// machine.
			m = sm.obtainMessage(10);
			Bundle data = m.getData();
			data.putSerializable("repeat", repeatMode);
			data.putBoolean("shuffle", shuffleEnabled);
			sm.sendMessage(m);
			return null;
		}

	}

	/**
	 * Writes the playlist to the PLAYER_PLAYLIST container in tracksDb and the container's id,
	 * type id and track count to preferences, under the keys PlaylistLoaderTask reads.
	 */
	public class PlaylistSaverTask extends DaggerAsyncTask<Void> {

		private final ImmutableList<Track> playlist;
		private final TracksContainer container;

		public PlaylistSaverTask(Context context, ImmutableList<Track> playlist, TracksContainer container) {
			super(context, executorService);
			this.playlist = playlist;
			this.container = container;
		}

		@Override
		public Void call() throws Exception {
			tracksDb.storeContainerTracks(Playlist.PLAYER_PLAYLIST, playlist);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (container != null) {
				edit.putLong("PlayerCurrentTracksContainerId", container.getId());
				edit.putInt("PlayerCurrentTracksContainerType", container.getContainerType().typeId);
				edit.putInt("PlayerCurrentTracksContainerTrackCount", container.getTrackCount());
			} else {
				edit.remove("PlayerCurrentTracksContainerId");
				edit.remove("PlayerCurrentTracksContainerType");
				edit.remove("PlayerCurrentTracksContainerTrackCount");
			}
			// commit() writes synchronously; it runs inside the task on the injected executor.
			edit.commit();
			return null;
		}

	}

	/**
	 * Stores the index under the same key PlaylistLoaderTask reads at startup.
	 */
	public class CurrentTrackSaverTask extends DaggerAsyncTask<Void> {

		private final int currentTrack;

		public CurrentTrackSaverTask(Context context, int currentTrack) {
			super(context, executorService);
			this.currentTrack = currentTrack;
		}

		@Override
		public Void call() throws Exception {
			sharedPreferences.edit().putInt("PlayerCurrentTrack", currentTrack).commit();
			return null;
		}
	}

	/**
	 * Saves the repeat mode by name and the shuffle flag for the next startup.
	 */
	public class PlayerModeSaverTask extends DaggerAsyncTask<Void> {

		private final RepeatMode repeatMode;
		private final boolean shuffle;

		public PlayerModeSaverTask(Context context, RepeatMode repeatMode, boolean shuffle) {
			super(context, executorService);
			this.repeatMode = repeatMode;
			this.shuffle = shuffle;
		}

		// CHECKSTYLE:OFF
		@Override
		public Void call() throws Exception {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("PlayerRepeatMode", repeatMode.toString());
			// The radio flags are read when the task runs, not when the event fired. In either
			// radio mode shuffle is stored as off, so a restart never restores shuffle that was
			// requested during radio.
			if (sm.isArtistRadioOn() || sm.isGenreRadioOn()) {
				editor.putBoolean("PlayerShuffleEnabled", false);
			} else {
				editor.putBoolean("PlayerShuffleEnabled", shuffle);
			}
			editor.commit();
			return null;
		}
		// CHECKSTYLE:ON
	}
}
