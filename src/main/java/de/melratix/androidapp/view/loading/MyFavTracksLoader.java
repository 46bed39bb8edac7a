/*
 * Each load reads the favourite tracks from MyMusicManager and also fetches their tokens from
 * TokenManager into a map keyed by track. The Otto subscription reloads the list through
 * onContentChanged whenever a MyTracksUpdatedEvent is posted.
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

import javax.inject.Inject;

/**
 * <p>Loader that loads all the {@link Track}s the user has marked as favorites.</p>
 */
public class MyFavTracksLoader extends MyMusicLoader<Track> {

    @Inject
    TokenManager tokenManager;
    /**
     * Filled in getEntityObjects; entries are added or replaced per track and not cleared between
     * loads.
     */
    private final Map<Track, TrackToken> trackTokens = Maps.newHashMap();

    /**
     * <p>Constructor.</p>
     * @param context   of this loader
     */
    public MyFavTracksLoader(Context context, CachedTrackData trackData) {
        super(context, trackData);
    }

    @Override
    protected ImmutableList<Track> getEntityObjects() {
        final ImmutableList<Track> tracks = myMusicManager.getFavTracks();
        try{
            // If the token lookup throws TokenException, the map keeps its earlier contents and
            // the track list is returned anyway.
            trackTokens.putAll(tokenManager.getTokensForTracks(ImmutableSet.copyOf(tracks), false));

        }
        catch (TokenException e){
            // Don't care
        }

        return tracks;
    }

    @Subscribe public void myTracksUpdated(MyTracksUpdatedEvent event) {
        onContentChanged();
    }
}
