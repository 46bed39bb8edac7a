package de.melratix.androidapp.model.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.exceptions.BadStatusCodeException;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;

import domain.exceptions.ApiException;
import domain.models.Track;

import events.Bus;

import javax.inject.Inject;

/**
 * Base for playlist edits. The subclasses shown change the playlist locally in doPrepare and mark
 * it dirty, and doExecute here pushes that state.
 */
class PlaylistOperation extends TwoStageOperation {
    protected final Playlist playlist;
    @Inject
    transient MelratixApi api;
    @Inject
    transient AuthenticationManager authenticationManager;
    @Inject
    transient Bus bus;
    @Inject
    transient MyMusicDb myMusicDb;
    @Inject
    transient MyMusicManager myMusicManager;
    @Inject
    transient TracksDb tracksDb;

    public PlaylistOperation(Playlist playlist) {
        // Null is rejected, so subclasses may use playlist without checks.
        this.playlist = Preconditions.checkNotNull(playlist);
    }

    /**
     * If the playlist is dirty, pushes its local tracks to the API and clears the dirty flag.
     *
     * @throws de.melratix.androidapp.model.api.exceptions.BadStatusCodeException
     * @throws domain.exceptions.ApiException
     * @throws DbException
     */
    @Override
    public void doExecute() throws ApiException, DbException {
        try {
            // A clean playlist makes this a no-op, so running it twice sends nothing the second
            // time.
            if (myMusicDb.isPlaylistDirty(playlist)) {
                // get tracks
                final ImmutableList<Track> tracks = tracksDb.getContainerTracks(playlist);
                // update API
                api.updatePlaylistTracks(playlist, tracks);
                // remove dirty flag, indicating that local was synced to api
                myMusicDb.markPlaylistDirty(playlist, false);
            }
        } catch (BadStatusCodeException e) {
            // A 404 is treated as done: the dirty flag is cleared anyway.
            if (e.getStatusCode() != 404) {
                // Any status other than 404 propagates with the dirty flag still set.
                throw e;
            }
            myMusicDb.markPlaylistDirty(playlist, false);
        }
    }
}
