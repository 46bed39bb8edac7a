/*
 * Loads the user's playlists from MyMusicManager in the order it returns them and warms the track
 * cache before returning them. A MyMusicUpdatedEvent on the bus triggers a reload.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;
import android.util.Log;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.domain.Playlist;

public class MyPlaylistsLoader extends MyMusicLoader<Playlist> {

    public MyPlaylistsLoader(Context context, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
    }

    @Override
    protected ImmutableList<Playlist> getEntityObjects() {
        try {
            ImmutableList<Playlist> playlist = myMusicManager.getPlaylists();
            cachedTrackData.warmUpFor(playlist);
            return playlist;
        } catch (Exception e) {
            // Any failure is logged and null is returned as the entity list instead of propagating
            // the exception.
            Log.e("MyPlaylistsLoader", "Failed to load playlists", e);
        }

        return null;
    }

    @Subscribe
    public void myMusicUpdated(MyMusicUpdatedEvent event) {
        // Arrives only while the loader is registered on the bus, between onStartLoading and
        // onStopLoading or onAbandon.
        onContentChanged();
    }
}
