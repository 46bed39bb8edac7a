package de.melratix.androidapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.solo.v2.android.R;

import de.melratix.androidapp.playerservice.RepeatMode;
import de.melratix.androidapp.playerservice.MelratixWidgetService;

/**
 * Defines app widget provider.
 */
public class MelratixWidget4x2 extends AppWidgetProvider {
    /**
     * This update-current flag is shared by every pending intent here. The intents stay distinct
     * only through their data URIs, because the request code is always 0.
     */
    private static final int FLAG_PENDING_INTENT = PendingIntent.FLAG_UPDATE_CURRENT;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // No state can be drawn before the service exists, so this pass starts the service and
        // draws nothing.
        if ( MelratixWidgetService.getInstance()==null ) {
            context.startService( new Intent(context, MelratixWidgetService.class) );
        } else {
            update( context, appWidgetIds, MelratixWidgetService.getWidgetState() );
        }
    }
    
    @Override
    public void onDeleted( Context context, int[] appWidgetIds ) {
    }
    
    /**
     * One RemoteViews is built and pushed per id; an empty array does nothing.
     */
    public void update(Context context, int[] appWidgetIds, WidgetState widgetState) {
        for (int i=0; i<appWidgetIds.length; ++i) {
            update(context, appWidgetIds[i], widgetState);
        }
    }
    
    public void update(Context context, int appWidgetId, WidgetState widgetState) {
        RemoteViews remoteViews = createRemoteViews(context, widgetState);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    
    public static RemoteViews createRemoteViews(Context context, WidgetState widgetState) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_layout);
        
        // Track, artist and album each get their own line as given, unlike the one-row layout,
        // which joins artist and album.
        remoteViews.setTextViewText( R.id.widget_track_name, widgetState.getTrackName() );
        remoteViews.setTextViewText( R.id.widget_artist_name, widgetState.getArtistName() );
        remoteViews.setTextViewText( R.id.widget_album_name, widgetState.getAlbumName() );
        
        remoteViews.setTextViewText( R.id.widget_message, widgetState.getMessage() );
        
        if ( widgetState.isPlaying() ) {
            remoteViews.setImageViewResource( R.id.widget_player_play, R.drawable.widget_player_pause );
        } else {
            remoteViews.setImageViewResource( R.id.widget_player_play, R.drawable.widget_player_play );
        }
        
        // While logged out, the shuffle image is forced to off whatever the state's shuffle flag
        // says.
        if ( true==widgetState.isLoggedIn() ) {
            if ( widgetState.isShuffle() ) {
                remoteViews.setImageViewResource( R.id.widget_shuffle_button, R.drawable.player_shuffle_on );
            } else {
                remoteViews.setImageViewResource( R.id.widget_shuffle_button, R.drawable.player_shuffle_off );
            }
        } else {
            remoteViews.setImageViewResource( R.id.widget_shuffle_button, R.drawable.player_shuffle_off );
        }
        // REPEAT_ALL and REPEAT_ONE map to their own images. Any other mode, and any logged-out
        // state, shows the off image.
        if ( true==widgetState.isLoggedIn() ) {
            if ( widgetState.getRepeatMode()==RepeatMode.REPEAT_ALL ) {
                remoteViews.setImageViewResource( R.id.widget_repeat_mode_button, R.drawable.player_repeat_all );
            } else if ( widgetState.getRepeatMode()==RepeatMode.REPEAT_ONE ) {
                remoteViews.setImageViewResource( R.id.widget_repeat_mode_button, R.drawable.player_repeat_one );
            } else {
                remoteViews.setImageViewResource( R.id.widget_repeat_mode_button, R.drawable.player_repeat_off );
            }
        } else {
            remoteViews.setImageViewResource( R.id.widget_repeat_mode_button, R.drawable.player_repeat_off );
        }
        
        // Each of the three cover slots falls back to the placeholder on its own when its bitmap
        // is null.
        if ( widgetState.getMainCover()!=null ) {
            remoteViews.setImageViewBitmap( R.id.widget_current_album_cover, widgetState.getMainCover() );
        } else {
            remoteViews.setImageViewResource( R.id.widget_current_album_cover, R.drawable.placeholder_album_256 );
        }
        if ( widgetState.getPrevCover()!=null ) {
            remoteViews.setImageViewBitmap( R.id.widget_previous_album_cover, widgetState.getPrevCover() );
        } else {
            remoteViews.setImageViewResource( R.id.widget_previous_album_cover, R.drawable.placeholder_album_256 );
        }
        if ( widgetState.getNextCover()!=null ) {
            remoteViews.setImageViewBitmap( R.id.widget_next_album_cover, widgetState.getNextCover() );
        } else {
            remoteViews.setImageViewResource( R.id.widget_next_album_cover, R.drawable.placeholder_album_256 );
        }
        
        remoteViews.setOnClickPendingIntent( R.id.widget_current_album_cover, createPlayerControlPendingIntent(context, 5) );
        remoteViews.setOnClickPendingIntent( R.id.widget_player_play, createPlayerControlPendingIntent(context, 3) );
        remoteViews.setOnClickPendingIntent( R.id.widget_player_next, createPlayerControlPendingIntent(context, 1) );
        remoteViews.setOnClickPendingIntent( R.id.widget_player_previous, createPlayerControlPendingIntent(context, 2) );
        remoteViews.setOnClickPendingIntent( R.id.widget_shuffle_button, createPlayerControlPendingIntent(context, 6) );
        remoteViews.setOnClickPendingIntent( R.id.widget_repeat_mode_button, createPlayerControlPendingIntent(context, 7) );
        
        // Maps playback progress onto segments 0 to 19 as position*20/duration, capped at 19 so
        // the very end of a track still lands on the last segment. For example, position 45000
        // with duration 180000 gives 900000/180000 = 5. When logged out, or when the duration is 0
        // or negative, the division is skipped and the bar stays at segment 0.
        int seekPos=0;
        if ( true==widgetState.isLoggedIn() && widgetState.getDuration()>0 ) {
            seekPos = (int) Math.min( widgetState.getPosition()*20/widgetState.getDuration(), 19.0d );
        }
        // With seekPos 5, segments 0 to 4 draw the left image, segment 5 draws the selector, and
        // segments 6 to 19 draw the right image.
        remoteViews.setImageViewResource( R.id.widget_seekbar_1, getSeekbarResource(0, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_2, getSeekbarResource(1, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_3, getSeekbarResource(2, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_4, getSeekbarResource(3, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_5, getSeekbarResource(4, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_6, getSeekbarResource(5, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_7, getSeekbarResource(6, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_8, getSeekbarResource(7, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_9, getSeekbarResource(8, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_10, getSeekbarResource(9, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_11, getSeekbarResource(10, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_12, getSeekbarResource(11, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_13, getSeekbarResource(12, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_14, getSeekbarResource(13, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_15, getSeekbarResource(14, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_16, getSeekbarResource(15, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_17, getSeekbarResource(16, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_18, getSeekbarResource(17, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_19, getSeekbarResource(18, seekPos) );
        remoteViews.setImageViewResource( R.id.widget_seekbar_20, getSeekbarResource(19, seekPos) );

        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_1, createSeekbarPendingIntent(context, 0) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_2, createSeekbarPendingIntent(context, 1) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_3, createSeekbarPendingIntent(context, 2) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_4, createSeekbarPendingIntent(context, 3) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_5, createSeekbarPendingIntent(context, 4) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_6, createSeekbarPendingIntent(context, 5) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_7, createSeekbarPendingIntent(context, 6) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_8, createSeekbarPendingIntent(context, 7) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_9, createSeekbarPendingIntent(context, 8) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_10, createSeekbarPendingIntent(context, 9) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_11, createSeekbarPendingIntent(context, 10) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_12, createSeekbarPendingIntent(context, 11) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_13, createSeekbarPendingIntent(context, 12) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_14, createSeekbarPendingIntent(context, 13) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_15, createSeekbarPendingIntent(context, 14) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_16, createSeekbarPendingIntent(context, 15) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_17, createSeekbarPendingIntent(context, 16) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_18, createSeekbarPendingIntent(context, 17) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_19, createSeekbarPendingIntent(context, 18) );
        remoteViews.setOnClickPendingIntent( R.id.widget_seekbar_20, createSeekbarPendingIntent(context, 19) );
        
        return remoteViews;
    }
    
    /**
     * Compares one segment index with the selected one and picks one of three drawables. When
     * position is within 0 to 19, exactly one segment shows the selector.
     */
    private static int getSeekbarResource(int seekbarIndex, int position) {
        return seekbarIndex<position ? R.drawable.widget_seek_bar_left : 
               seekbarIndex==position ? R.drawable.widget_seek_bar_selector : 
                                        R.drawable.widget_seek_bar_right;
    }
    
    /**
     * Uses the same URI form as the one-row widget's control intents, so both layouts send
     * identical commands.
     */
    public static PendingIntent createPlayerControlPendingIntent(Context context, int func) {
        Intent intent = new Intent(context, MelratixWidgetService.class);
        intent.setData( Uri.withAppendedPath(Uri.parse("solo://player/"), String.valueOf(func)) );
        return PendingIntent.getService(context, 0, intent, FLAG_PENDING_INTENT);
    }
    
    /**
     * A distinct seek URI per index keeps twenty separate PendingIntents, despite the shared
     * request code 0 and the update-current flag.
     */
    public static PendingIntent createSeekbarPendingIntent(Context context, int position) {
        Intent intent = new Intent(context, MelratixWidgetService.class);
        intent.setData( Uri.withAppendedPath(Uri.parse("solo://seek/"), String.valueOf(position)) );
        return PendingIntent.getService(context, 0, intent, FLAG_PENDING_INTENT);
    }
}
