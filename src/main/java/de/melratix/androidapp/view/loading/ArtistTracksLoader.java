/*
 * Loads an artist's tracks in two stages: first the tracks held in the local tracks database, then
 * a fresh list from the API, which is saved to that database before being returned.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;

import domain.models.Artist;
import domain.models.Track;

import javax.inject.Inject;

public class ArtistTracksLoader extends TwoStageTrackListLoader {

    @Inject
    TracksDb tracksDb;

    private final Artist artist;

    public ArtistTracksLoader(Artist artist, Context context, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
        this.artist = artist;
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad() throws DbException {
        return tracksDb.getArtistTracks(artist);
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws Exception {
        ImmutableList<Track> tracks = api.getArtistTracks(this.artist);
        // A failure while storing ends the stage with an exception even though the API call
        // succeeded.
        tracksDb.storeTracks(tracks);
        return tracks;
    }
}
