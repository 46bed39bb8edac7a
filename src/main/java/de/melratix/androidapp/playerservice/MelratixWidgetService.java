/*
 * Keeps the home screen widgets in step with the player and carries out widget button actions. One
 * WidgetContext is shared through static fields under a lock on WidgetContext.class. onCreate
 * creates that context, registers with the bus and pushes a first update, and onDestroy
 * unregisters and releases it. Each start command either refreshes the widget or turns a solo: URI
 * into a PlayerService call. Bus update events rebuild the 4x2 widget and, unless only progress
 * changed, the 4x1 widget.
 */
package de.melratix.androidapp.playerservice;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.util.MelratixService2;
import de.melratix.androidapp.view.activity.SplashActivity;
import de.melratix.androidapp.widget.MelratixWidget4x1;
import de.melratix.androidapp.widget.MelratixWidget4x2;
import de.melratix.androidapp.widget.WidgetContext;
import de.melratix.androidapp.widget.WidgetState;

import events.Bus;

import javax.inject.Inject;

public class MelratixWidgetService extends MelratixService2
{
	/**
	 * Shared by the static helpers; null before onCreate and after the last cleanup.
	 */
	private static volatile WidgetContext mWidgetContext = null;
	/**
	 * Counts holders of mWidgetContext; cleanupWidgetContext releases the context when this
	 * reaches zero.
	 */
	private static volatile int mWidgetContextReferences = 0;
	/**
	 * Set on each start command and cleared in onDestroy; getInstance returns it.
	 */
	private static volatile MelratixWidgetService mInstance = null;

	@Inject
	Bus bus;
	@Inject PlayerService playerService;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		mInstance = this;

		super.onStartCommand(intent, flags, startId);

		// Android calls onCreate before onStartCommand, so the context has been created by the
		// time this runs.
		WidgetContext widgetContext = getWidgetContext();
		Uri actionUri = null;
		if (intent != null)
		{
			actionUri = intent.getData();
		}
		// Without a URI the start only refreshes the widget, adding the launch message when there
		// is no playlist.
		if (actionUri == null)
		{
			if (widgetContext.getCurrentPlaylist() == null)
			{
				// no playlist yet, so the user has to launch the app
				widgetContext.getWidgetState().setMessage(getResources().getString(R.string.widget_launch_app_message));
			}
			widgetContext.widgetStateUpdated();
		}
		else if ("solo".equals(actionUri.getScheme()))
		{
			// player is checked before seek, so a URI containing both takes this branch. The last
			// path segment must be an integer, or parseInt throws NumberFormatException.
			if (actionUri.toString().contains("player"))
			{
				int actionCode = Integer.parseInt(actionUri.getLastPathSegment());
				switch (actionCode)
				{
					// Each playback action is ignored unless the user is logged in; only opening
					// the app works when logged out.
					case 1: // next
						if (widgetContext.isLoggedIn())
						{
							playerService.next();
						}
						break;
					case 2: // previous
						if (widgetContext.isLoggedIn())
						{
							playerService.previous();
						}
						break;
					case 3: // play / pause
						if (widgetContext.isLoggedIn())
						{
							playerService.play();
						}
						break;
					case 5: // open the app
						Intent activityIntent = new Intent(getApplicationContext(), SplashActivity.class);
						// NEW_TASK is required to start an activity from a service context.
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(activityIntent);
						break;
					case 6: // shuffle
						if (widgetContext.isLoggedIn())
						{
							// Shuffle is flipped from the widget's own copy of the state, not read
							// back from the player.
							playerService.setShuffle(!widgetContext.getWidgetState().isShuffle());
						}
						break;
					case 7: // repeat
						if (widgetContext.isLoggedIn())
						{
							// Cycles ALL to ONE to OFF to ALL, the same order as
							// RepeatMode.next(); a null mode matches no branch and changes
							// nothing.
							if (RepeatMode.REPEAT_ALL == widgetContext.getWidgetState().getRepeatMode())
							{
								playerService.setRepeatMode(RepeatMode.REPEAT_ONE);
							}
							else if (RepeatMode.REPEAT_ONE == widgetContext.getWidgetState().getRepeatMode())
							{
								playerService.setRepeatMode(RepeatMode.REPEAT_OFF);
							}
							else if (RepeatMode.REPEAT_OFF == widgetContext.getWidgetState().getRepeatMode())
							{
								playerService.setRepeatMode(RepeatMode.REPEAT_ALL);
							}
						}
						break;
					default:
						break;
				}
			}
			else if (actionUri.toString().contains("seek"))
			{
				// Scales a slider step from 0 to 20 onto the track: with duration 200 and step 5,
				// 200 * 5 / 20 = 50. Multiplying first keeps precision, since 199 * 5 / 20 = 49
				// while 5 / 20 alone would be 0.
				int seekPosition = Integer.parseInt(actionUri.getLastPathSegment());
				// seek value between 0 and 20
				// convert to position in song
				playerService.seekTo(widgetContext.getWidgetState().getDuration() * seekPosition / 20);
				// Reads progress back from the player so the widget shows the position actually
				// reached, then pushes the update.
				PlaybackProgress progress = playerService.getPlaybackProgress();
				widgetContext.getWidgetState().setDuration(progress.duration);
				widgetContext.getWidgetState().setPosition(progress.position);
				widgetContext.widgetStateUpdated();
			}
		}
		// The system does not restart the service with this intent if it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The context must exist before the first update below, which reads its widget state.
		initializeWidgetContext(this);

		bus.register(this);
		
		// first call to widget update
		updateWidget(WidgetContext.WidgetUpdateRequiredEvent.WidgetUpdateReason.UNKNOWN);
	}

	@Override
	public void onDestroy()
	{
		mInstance = null;

		super.onDestroy();

		// Unregistering before the cleanup keeps update events from reaching updateWidget after
		// the context has been released.
		bus.unregister(this);

		cleanupWidgetContext();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}

	/**
	 * Each bus update request rebuilds the widgets and passes its reason along.
	 */
	@Subscribe
	public void updateRequested(WidgetContext.WidgetUpdateRequiredEvent event)
	{
		updateWidget(event.updateReason);
	}

	/**
	 * Only widget types that have placed instances are updated; a null RemoteViews leaves that
	 * widget as it is.
	 */
	protected void updateWidget(WidgetContext.WidgetUpdateRequiredEvent.WidgetUpdateReason updateReason)
	{
		RemoteViews rc;
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());

		ComponentName widget4x2 = new ComponentName(getApplicationContext(), MelratixWidget4x2.class);
		int[] ids4x2 = manager.getAppWidgetIds(widget4x2);
		if (ids4x2 != null && ids4x2.length > 0)
		{
			rc = MelratixWidget4x2.createRemoteViews(getApplicationContext(), getWidgetContext().getWidgetState());
			if (rc != null)
			{
				manager.updateAppWidget(widget4x2, rc);
			}
		}

		// the 4x1 widget shows no playback progress
		if (WidgetContext.WidgetUpdateRequiredEvent.WidgetUpdateReason.PLAYBACK_PROGRESS_CHANGED != updateReason)
		{
			ComponentName widget4x1 = new ComponentName(getApplicationContext(), MelratixWidget4x1.class);
			ids4x2 = manager.getAppWidgetIds(widget4x1);
			if (ids4x2 != null && ids4x2.length > 0)
			{
				if (ids4x2.length > 0) // Layout von Widgets aktualisieren
				{
					rc = MelratixWidget4x1.createRemoteViews(getApplicationContext(), getWidgetContext().getWidgetState());
					if (rc != null)
					{
						manager.updateAppWidget(widget4x1, rc);
					}
				}
			}
		}
	}

	/**
	 * Creates the context from the application context only when none exists; the count rises only
	 * together with that creation.
	 */
	protected final static void initializeWidgetContext(Context context)
	{
		synchronized (WidgetContext.class)
		{
			if (mWidgetContext == null)
			{
				mWidgetContext = new WidgetContext(context.getApplicationContext());
				mWidgetContextReferences++;
			}
		}
	}

	/**
	 * Keeps the count from going below zero; at zero the context is cleaned up and cleared, so a
	 * count of 1 becomes 0 and releases it.
	 */
	protected final static void cleanupWidgetContext()
	{
		synchronized (WidgetContext.class)
		{
			if (mWidgetContextReferences > 0)
			{
				mWidgetContextReferences--;
			}
			if (mWidgetContextReferences == 0 && mWidgetContext != null)
			{
				mWidgetContext.cleanup();
				mWidgetContext = null;
			}
		}
	}

	protected WidgetContext getWidgetContext()
	{
		synchronized (WidgetContext.class)
		{
			return mWidgetContext;
		}
	}

	/**
	 * Returns null when no context exists, so callers must handle that case.
	 */
	public static WidgetState getWidgetState()
	{
		synchronized (WidgetContext.class)
		{
			return mWidgetContext != null ? mWidgetContext.getWidgetState() : null;
		}
	}

	/**
	 * Null unless a service has been started and not yet destroyed.
	 */
	public static MelratixWidgetService getInstance()
	{
		return mInstance;
	}
}
