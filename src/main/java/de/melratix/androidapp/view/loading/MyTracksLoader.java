/*
 * Loads the user's tracks from MyMusicManager and, as a side effect, fetches tokens for them from
 * TokenManager into a map held by the loader. A TokenException still lets the track list be
 * returned. A MyTracksUpdatedEvent on the bus triggers a reload.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.MyTracksUpdatedEvent;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.exceptions.TokenException;

import domain.models.Track;
import domain.models.TrackToken;

import java.util.Map;
import java.util.Vector;

import javax.inject.Inject;

public class MyTracksLoader extends MyMusicLoader<Track> {

    @Inject
    TokenManager tokenManager;

    /**
     * Accumulates across loads: putAll adds or overwrites entries and nothing removes them, so
     * tokens for tracks no longer listed remain.
     */
    private final Map<Track, TrackToken> trackTokens = Maps.newHashMap();

    public MyTracksLoader(Context context, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
    }

    @Override
    protected ImmutableList<Track> getEntityObjects() {
        Vector<Track> vecTracks = new Vector();
        vecTracks.addAll(myMusicManager.getTracks());
        ImmutableList<Track> tracks = ImmutableList.copyOf(vecTracks);

        try {
            // ImmutableSet.copyOf drops duplicate tracks, so each distinct track is requested
            // once. The false flag is passed to TokenManager as is.
            trackTokens.putAll(tokenManager.getTokensForTracks(ImmutableSet.copyOf(tracks), false));
        } catch (TokenException e) {

        }

        return tracks;
    }

    @Subscribe
    public void myTracksUpdated(MyTracksUpdatedEvent event) {
        onContentChanged();
    }
}
