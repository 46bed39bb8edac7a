/*
 * Loads the tracks of one TracksContainer, first from tracksDb. When the network stage is enabled,
 * it then fetches them from the api and stores the fresh list back into tracksDb before returning
 * it. Instances come from the two static factories. The protected constructor lets subclasses such
 * as PlaylistSyncLoader extend it.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;

import domain.models.Album;
import domain.models.Track;
import domain.models.TracksContainer;

public class TracksLoader extends TwoStageTrackListLoader
{
    public static TracksLoader twoStageTracksLoader(final Album album, final Context context, final CachedTrackData cachedTrackData)
    {
        return new TracksLoader(album, context, true, cachedTrackData);
    }

    public static TracksLoader twoStageSyncingTracksLoader(final Playlist playlist, final Context context, final CachedTrackData cachedTrackData)
    {
        return new PlaylistSyncLoader(playlist, context, cachedTrackData);
    }

    private final TracksContainer tracksContainer;
    private final boolean useNetwork;

    protected TracksLoader(final TracksContainer tracksContainer, final Context context, boolean useNetwork, CachedTrackData cachedTrackData)
    {
        super(context, cachedTrackData);
        this.tracksContainer = tracksContainer;
        this.useNetwork = useNetwork;
    }

    /**
     * The network stage runs only when the base class allows it and useNetwork is set.
     * twoStageTracksLoader always passes true.
     */
    @Override
    protected boolean hasSecondStage()
    {
        return super.hasSecondStage() && useNetwork;
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad() throws DbException
    {
        return tracksDb.getContainerTracks(tracksContainer);
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws Exception
    {
        final ImmutableList<Track> freshTrackList = api.getContainerTracks(tracksContainer);
        // The list is stored before it is returned, so the next first-stage load reads this list.
        tracksDb.storeContainerTracks(tracksContainer, freshTrackList);
        return freshTrackList;
    }

    @Override
    public String toString()
    {
        // A container whose id is 42 gives a string of the form TracksLoader(type-42). For a
        // subclass, its simple name replaces TracksLoader.
        return String.format("%s(%s-%d)", this.getClass().getSimpleName(), tracksContainer.getContainerType(), tracksContainer.getId());
    }
}
