/*
 * Loads the user's playlists from MyMusicManager, returns them sorted by title ignoring case, and
 * warms the track cache for the sorted list. A failure is logged and yields null, and a
 * MyMusicUpdatedEvent on the bus triggers a reload.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;
import android.util.Log;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.domain.Playlist;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class MyPlaylistsLoader2 extends MyMusicLoader<Playlist> {

    public MyPlaylistsLoader2(Context context, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
    }

    @Override
    protected ImmutableList<Playlist> getEntityObjects() {
        try {
            ImmutableList<Playlist> playlist = myMusicManager.getPlaylists();
            // An ImmutableList cannot be sorted in place, so the playlists are copied into a
            // mutable Vector, sorted there, then copied back.
            Vector<Playlist> vecsortedPlaylist = new Vector();
            vecsortedPlaylist.addAll(playlist);
            Collections.sort(vecsortedPlaylist, new Comparator<Playlist>() {
                @Override
                public int compare(Playlist emp1, Playlist emp2) {
                    // Titles "Zoo", "apple" and "Mix" sort to apple, Mix, Zoo. Collections.sort is
                    // stable, so titles that are equal ignoring case keep their original relative
                    // order.
                    return emp1.getTitle().compareToIgnoreCase(emp2.getTitle());
                }
            });
            ImmutableList<Playlist> sortedPlaylists = ImmutableList.copyOf(vecsortedPlaylist);
            cachedTrackData.warmUpFor(sortedPlaylists);
            return sortedPlaylists;
        } catch (Exception e) {
            Log.e("MyPlaylistsLoader2", "Loading playlists failed", e);
        }

        return null;
    }

    @Subscribe
    public void myMusicUpdated(MyMusicUpdatedEvent event) {
        onContentChanged();
    }
}
