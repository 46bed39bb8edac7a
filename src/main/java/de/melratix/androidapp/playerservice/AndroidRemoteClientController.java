/*
 * Publishes the current track and playback state to the platform's remote control client on API
 * level 14 and later. setMetadata registers the media button receiver and a new
 * RemoteControlClient with previous, play-pause and next controls, writes the text metadata at
 * once, and loads artwork on a background thread from the in-memory cache, the network or a
 * bundled placeholder. The state setters only change the playback state of the last created client
 * and do nothing before the first setMetadata call.
 */
package de.melratix.androidapp.playerservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.melratix.library.R;

import de.melratix.androidapp.view.activity.MelratixBaseActivity2;

import domain.models.Track;

import javax.inject.Inject;
import javax.inject.Named;

import online.Connectivity;

import settings.UiSettings;

public class AndroidRemoteClientController implements RemoteClientController{
    public static String TAG = "AndroidRemoteClientController";
    @Inject
    @Named("appcontext")
    Context context;

    /**
     * Typed as Object and cast at each use, so no field type names a class that exists only from
     * API level 14.
     */
    private Object myRemoteControlClient;
    /**
     * Editor of the last text update; replaced on each setMetadata.
     */
    private Object metadataEditor;

    @Inject UiSettings uiSettings;
    @Inject Connectivity connectivity;

    public Bitmap bm = null;

    public void setMetadata(Track track){
        // Below API level 14 nothing is published.
        if (Build.VERSION.SDK_INT >= 14){
            trySetMetadata(track);
        }
    }

    @TargetApi(14)
    private void trySetMetadata(Track track){
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Media button presses go to RemoteControlReceiver through this broadcast intent, which
        // also backs the client created below.
        ComponentName myEventReceiver = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
        am.registerMediaButtonEventReceiver(myEventReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(myEventReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
        // A new client is created and registered for every track, replacing the reference the
        // state setters use.
        myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        ((RemoteControlClient)myRemoteControlClient).setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        am.registerRemoteControlClient((RemoteControlClient) myRemoteControlClient);
        setRemoteControlMetadata(track);
    }


    @TargetApi(14)
    private void setRemoteControlMetadata(final Track track){
        // Text metadata is applied first so it shows without waiting for artwork.
        setRemoteControlMetadataWithoutArtwork(track);
        ((RemoteControlClient.MetadataEditor)metadataEditor).apply();
        final RemoteControlClient client = (RemoteControlClient) myRemoteControlClient;

        try{
            // Load the album artwork in the background, from the cache, the network or the placeholder
            Thread thread = new Thread(){
                public void run(){
                    Looper.prepare();

                    // Artwork is cached per album, keyed by the album id as a string, so tracks of
                    // one album share one bitmap.
                    String cacheID = "" + track.getAlbum().getId();
                    Bitmap bm = null;

                    try{
                        // A missing cache entry or any failure leaves bm null and falls through to
                        // the next source.
                        bm = MelratixBaseActivity2.mCache.get(cacheID).getBitmap();
                    } catch (Exception ignored){}

                    if(bm == null){
                        // The network is used only when offline mode is off and a connection
                        // exists, and a fetched bitmap is cached under the album id; otherwise the
                        // placeholder drawable is decoded.
                        if(!uiSettings.isOfflineModeActive() && connectivity.isOnline())
                            try{
                                bm = track.getAlbumArt();

                                Log.i(TAG,"STOP");

                                Log.i(TAG,"cacheID: " + cacheID);
                                Log.i(TAG,"bm: " + bm);

                                MelratixBaseActivity2.mCache.put(cacheID, bm);
                            } catch (Exception e){
                                Log.i(TAG,"Exception: " + e);
                            }
                            else
                            {
                                bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_album);
                            }
                    }

                    // Passing false keeps the text metadata already set, so only the artwork is
                    // added. The editor is local to this thread and bound to this track's client.
                    RemoteControlClient.MetadataEditor editor = client.editMetadata(false);
                    editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bm);
                    editor.apply();
                }
            };
            // The catch below covers only creating and starting the thread; failures inside run
            // are handled there.
            thread.start();
        }
            catch (Exception e2){
                Log.i(TAG,"Exception: " + e2);
            }
    }


    @TargetApi(14)
    private void setRemoteControlMetadataWithoutArtwork(Track track){
        // The client is marked playing each time new track metadata is written.
        setState(RemoteControlClient.PLAYSTATE_PLAYING);
        // Passing false keeps existing values; the puts overwrite title, album, artists and
        // duration, the last scaled by 1000 since the key takes milliseconds, so a length of 215
        // becomes 215000.
        metadataEditor = ((RemoteControlClient)myRemoteControlClient).editMetadata(false);
        ((RemoteControlClient.MetadataEditor)metadataEditor).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle()+"");
        ((RemoteControlClient.MetadataEditor)metadataEditor).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getAlbumTitleName());
        ((RemoteControlClient.MetadataEditor)metadataEditor).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, track.getAlbumArtistName());
        ((RemoteControlClient.MetadataEditor)metadataEditor).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtistName());
        ((RemoteControlClient.MetadataEditor)metadataEditor).putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.getLength()*1000);
    }

    public void setStopped(){
        // Each public setter checks the API level itself, so the API-14 setState is never reached
        // on older devices.
        if (Build.VERSION.SDK_INT >= 14) { setState(RemoteControlClient.PLAYSTATE_STOPPED); }
    }

    public void setPaused(){
        if (Build.VERSION.SDK_INT >= 14) { setState(RemoteControlClient.PLAYSTATE_PAUSED); }
    }

    /**
     * Before the first setMetadata call there is no client yet (a skip before anything played),
     * and there is nothing to tell.
     */
    @TargetApi(14)
    private void setState(int state){
        if (myRemoteControlClient != null) {
            ((RemoteControlClient)myRemoteControlClient).setPlaybackState(state);
        }
    }

    public void setPlaying(){
        if (Build.VERSION.SDK_INT >= 14) { setState(RemoteControlClient.PLAYSTATE_PLAYING); }
    }

    public void setSkippingBackwards(){
        if (Build.VERSION.SDK_INT >= 14) { setState(RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS); }
    }

    public void setSkippingForwards(){
        if (Build.VERSION.SDK_INT >= 14) { setState(RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS); }
    }
}
