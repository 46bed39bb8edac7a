/*
 * Renders a one-row home-screen player widget from a WidgetState and wires its controls to
 * MelratixWidgetService. When the system asks for an update, onUpdate either starts the service,
 * if no instance exists yet, or takes the service's current widget state and pushes a freshly
 * built RemoteViews to every widget id. createRemoteViews is static, so code that holds a
 * WidgetState can build the same views without a provider instance. Each tap becomes a service
 * intent whose data URI carries a numeric command.
 */
package de.melratix.androidapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.solo.v2.android.R;

import de.melratix.androidapp.playerservice.MelratixWidgetService;

/**
 * Defines app widget provider.
 */
public class MelratixWidget4x1 extends AppWidgetProvider {
    /**
     * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead of creating another.
     * Every request here uses code 0, so only the data URI decides whether two intents match.
     */
    private static final int FLAG_PENDING_INTENT = PendingIntent.FLAG_UPDATE_CURRENT;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // With no running service there is no state to draw, so this pass only starts the service
        // and leaves the widgets as they are.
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
     * Rebuilds and pushes the views once per id; an empty array makes no calls.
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
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_layout);
        
        remoteViews.setTextViewText( R.id.widget_track_name, widgetState.getTrackName() );
        
        StringBuilder sb = new StringBuilder();
        // Artist and album share one text line joined by " - ", and null or empty parts are
        // dropped. Artist "A" with album "B" gives "A - B", album only gives "B", and neither
        // gives an empty line.
        if ( !TextUtils.isEmpty(widgetState.getArtistName()) ) sb.append(widgetState.getArtistName());
        if ( !TextUtils.isEmpty(widgetState.getAlbumName()) ) {
            if ( sb.length()>0 ) sb.append( " - " );
            sb.append(widgetState.getAlbumName());
        }
        remoteViews.setTextViewText( R.id.widget_artist_name, sb.toString() );
        
        remoteViews.setTextViewText( R.id.widget_message, widgetState.getMessage() );
        
        // The play slot shows the pause image while playing, so one button serves both actions.
        if ( widgetState.isPlaying() ) {
            remoteViews.setImageViewResource( R.id.widget_player_play, R.drawable.widget_player_pause );
        } else {
            remoteViews.setImageViewResource( R.id.widget_player_play, R.drawable.widget_player_play );
        }
        
        if ( widgetState.getTrack()!=null ) {
            widgetState.getTrack();
        }
        
        // Without a cover bitmap the bundled placeholder image is shown.
        if ( widgetState.getMainCover()!=null ) {
            remoteViews.setImageViewBitmap( R.id.widget_current_album_cover, widgetState.getMainCover() );
        } else {
            remoteViews.setImageViewResource( R.id.widget_current_album_cover, R.drawable.placeholder_album_256 );
        }
        
        remoteViews.setOnClickPendingIntent( R.id.widget_current_album_cover, createPlayerControlPendingIntent(context, 5) );
        remoteViews.setOnClickPendingIntent( R.id.widget_player_play, createPlayerControlPendingIntent(context, 3) );
        remoteViews.setOnClickPendingIntent( R.id.widget_player_next, createPlayerControlPendingIntent(context, 1) );
        remoteViews.setOnClickPendingIntent( R.id.widget_player_previous, createPlayerControlPendingIntent(context, 2) );
        
        return remoteViews;
    }
    
    public static PendingIntent createPlayerControlPendingIntent(Context context, int func) {
        Intent intent = new Intent(context, MelratixWidgetService.class);
        // The command becomes the last URI path segment. Intent matching includes the data URI, so
        // each command yields a distinct PendingIntent even though they share request code 0.
        intent.setData( Uri.withAppendedPath(Uri.parse("solo://player/"), String.valueOf(func)) );
        return PendingIntent.getService(context, 0, intent, FLAG_PENDING_INTENT);
    }
}
