package de.melratix.androidapp.model.operations;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.MyPlaylistsUpdatedEvent;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;

import domain.models.Track;

import events.Bus;

import javax.inject.Inject;

/**
 * On the client we:
 * <p/>
 * 1. Remove each deleted playlist from the database and mark it dirty.
 * 2. Publish a PlaylistUpdatedEvent for every removed playlist and a MyMusicUpdatedEvent.
 * 3. Store the new playlist order in the database.
 * 4. Publish MyPlaylistsUpdatedEvent.
 * <p/>
 * On the server we:
 * <p/>
 * 5. Remove the deleted playlists and clear their dirty flag.
 * 6. Update the playlist order.
 */
public class ReorderPlaylistsOperation extends TwoStageOperation {
    public static String TAG = "ReorderPlaylistsOperation";

    private final ImmutableList<Long> playlistIds;
    private final ImmutableCollection<Playlist> deletedPlaylists;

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

    /**
     * Neither argument is checked. playlistIds is the order to store and send.
     */
    public ReorderPlaylistsOperation(ImmutableList<Long> playlistIds, ImmutableCollection<Playlist> deletedPlaylists) {
        this.playlistIds = playlistIds;
        this.deletedPlaylists = deletedPlaylists;
    }

    @Override
    protected void doPrepare() throws Exception {
        final User user = authenticationManager.getUser();
        if (user == null)
            throw new IllegalStateException("Not logged in");

        for (Playlist playlist : deletedPlaylists) {

            // Obtain all tracks associated with the playlist.
            final ImmutableList<Track> tracks = tracksDb.getContainerTracks(playlist);

            final boolean isRemoved = myMusicDb.removePlaylist(user, playlist);

            // Playlists the DB did not remove get no dirty mark and no PlaylistUpdatedEvent.
            if (isRemoved) {
                myMusicDb.markPlaylistDirty(playlist, true);

                bus.post(new PlaylistUpdatedEvent(playlist, ImmutableList.<Track>of(), tracks, true));
            }
        }

        // Notify that the playlists were removed.
        bus.post(new MyMusicUpdatedEvent(deletedPlaylists));
        // Only the id order is passed. The playlist list is empty.
        myMusicDb.updatePlaylists(user, ImmutableList.<Playlist>of(), playlistIds);

        bus.post(new MyPlaylistsUpdatedEvent());
    }

    @Override
    protected void doExecute() throws Exception {
        // Removal comes first. If it throws, the dirty flags stay set and the new order is not
        // sent.
        api.removePlaylists(deletedPlaylists);

        for (Playlist playlist : deletedPlaylists) {
            myMusicDb.markPlaylistDirty(playlist, false);
        }

        // playlists ids will be updated finally
        api.updatePlaylistIds(playlistIds);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("deletedPlaylists", deletedPlaylists)
                .add("playlistIds", playlistIds)
                .toString();
    }
}
