package de.melratix.androidapp.view.loading.two_stage;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.exceptions.TokenException;

import domain.models.Track;
import domain.models.TrackToken;

import java.util.Map;

import javax.inject.Inject;

/**
 * Also fetches tokens for the loaded tracks. trackTokens accumulates across stages and runs, and a
 * later putAll overwrites the token for the same track.
 */
public abstract class TwoStageTrackListLoader extends TwoStageEntityListLoader<Track> {
    @Inject
    protected TracksDb tracksDb;
    @Inject
    TokenManager tokenManager;

    private final Map<Track, TrackToken> trackTokens = Maps.newHashMap();

    public TwoStageTrackListLoader(final Context context, final CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
    }

    @Override
    protected final ImmutableList<Track> doFirstEntityLoad() throws DbException {
        final ImmutableList<Track> tracks = doFirstTrackLoad();
        try {
            // ImmutableSet.copyOf drops duplicate tracks. A TokenException is swallowed, so
            // missing tokens never fail the track load. This stage passes false.
            trackTokens.putAll(tokenManager.getTokensForTracks(ImmutableSet.copyOf(tracks), false));
        } catch (final TokenException ignored) {
        }
        return tracks;
    }

    @Override
    protected final ImmutableList<Track> doSecondEntityLoad() throws Exception {
        final ImmutableList<Track> tracks = doSecondTrackLoad();
        try {
            // The second stage passes true. Token failures are ignored here too, and the tracks
            // are returned unchanged.
            trackTokens.putAll(tokenManager.getTokensForTracks(ImmutableSet.copyOf(tracks), true));
        } catch (final TokenException ignored) {
        }
        return tracks;
    }

    /**
     * If you are loading tracks (for example Tracks of an Album, of an Artist etc...), use this method instead of
     * TwoStageLoader#doFirstLoad().
     * If you overwrite this method, Tracks are being warmed up and Tokens are being loaded in this class.
     * Everything that you would have done in doFirstLoad(), should be done here!
     *
     * @return the loaded tracks, to be delivered to the UI Thread.
     * Note: Will NOT be called on the UI thread.
     * @throws DbException
     */
    protected abstract ImmutableList<Track> doFirstTrackLoad() throws DbException;

    /**
     * If you are loading tracks (for example Tracks of an Album, of an Artist etc...), use this method instead of
     * TwoStageLoader#doSecondLoad().
     * If you overwrite this method, Tracks are being warmed up and Tokens are being loaded in this class.
     * Everything that you would have done in doSecondLoad(), should be done here!
     *
     * @return the loaded tracks, to be delivered to the UI Thread.
     * Note: Will NOT be called on the UI thread.
     * @throws Exception
     */
    protected abstract ImmutableList<Track> doSecondTrackLoad() throws Exception;
}
