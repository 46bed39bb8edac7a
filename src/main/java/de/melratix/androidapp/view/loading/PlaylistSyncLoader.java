/*
 * Two-stage track loader for one playlist. The first stage reads the playlist's tracks through
 * MyMusicManager with the flag true; the second fetches them from the API and stores them in
 * TracksDb before returning them. A MyMusicException in the first stage yields an empty list, and
 * a DbException while storing is logged while the API tracks are still returned.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;
import android.util.Log;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.exceptions.MyMusicException;

import domain.exceptions.ApiException;
import domain.models.Track;

import events.Bus;

import java.util.Vector;

import javax.inject.Inject;

public class PlaylistSyncLoader extends TracksLoader {

    @Inject
    Bus bus;

    @Inject
    MyMusicManager myMusicManager;

    public String TAG = "PlaylistSyncLoader";

    private final Playlist playlist;

    PlaylistSyncLoader(Playlist playlist, Context context, CachedTrackData cachedTrackData) {
        // The true flag goes to TracksLoader's constructor unchanged; the playlist is also kept
        // here for the overridden load methods.
        super(playlist, context, true, cachedTrackData);
        this.playlist = playlist;
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad() {
        ImmutableList<Track> tracks;

        try {
            tracks = myMusicManager.getTracks(playlist, true);
        } catch (MyMusicException e) {
            Log.i(TAG, "MyMusicException: " + e);
            tracks = ImmutableList.copyOf(new Vector());
        }

        return tracks;
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws ApiException {
        ImmutableList<Track> tracks;

        // An ApiException is not caught here and propagates out of the second stage, so nothing is
        // stored on failure.
        tracks = api.getContainerTracks(playlist);

        try {
            tracksDb.storeContainerTracks(playlist, tracks);
        } catch (DbException e) {
            Log.i(TAG, "DbException: " + e);
        }

        return tracks;
    }
}
