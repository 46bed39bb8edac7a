package de.melratix.androidapp.model.operations;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;

import domain.models.Track;

import events.Bus;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

/**
 * Removes playlists locally and, when online, on the API. doExecute sends the API removal again.
 */
public class DeletePlaylistOperation extends TwoStageOperation {
    private final ImmutableCollection<Playlist> playlists;
    @Inject
    transient AuthenticationManager authenticationManager;
    @Inject
    transient Bus bus;
    @Inject
    transient Connectivity connectivity;
    @Inject
    transient MyMusicDb myMusicDb;
    @Inject
    transient PermissionPolicy permissions;
    @Inject
    transient MelratixApi melratixApi;
    @Inject
    transient TracksDb tracksDb;
    @Inject
    transient UiSettings uiSettings;

    public DeletePlaylistOperation(ImmutableCollection<Playlist> playlists) {
        this.playlists = playlists;
    }

    /**
     * If the user may not edit playlists, publishes an AccessDeniedEvent and fails.
     * <p/>
     * Otherwise:
     * <p/>
     * 1. If client is online, deletes the playlists from the API.
     * 2. Removes each playlist from the DB and marks it dirty.
     * 3. Publishes MyMusicUpdatedEvent and PlaylistUpdatedEvent for each removed playlist.
     */
    @Override
    protected void doPrepare() throws Exception {
        bus.register(this);

        if (!permissions.isAllowed(UserPermissions.CanEditPlaylist)) {
            bus.post(new AccessDeniedEvent(UserPermissions.CanEditPlaylist));
            // Thrown, not returned, so executeOperation does not queue the server deletion.
            throw new MyMusicException("Not allowed to edit playlists");
        }

        final User user = authenticationManager.getUser();

        if (user == null)
            throw new IllegalStateException("Could not get current user.");

        // Delete the playlist on the API.
        if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
            // The API call precedes local removal, so if it throws, the DB is left untouched.
            melratixApi.removePlaylists(playlists);
        }

        // Remove the playlist from DB.
        for (Playlist playlist : playlists) {
            // Obtain all tracks associated with the playlist.
            final ImmutableList<Track> tracks = tracksDb.getContainerTracks(playlist);

            final boolean isRemoved = myMusicDb.removePlaylist(user, playlist);

            // A playlist the DB did not remove gets no dirty mark and no events.
            if (isRemoved) {
                myMusicDb.markPlaylistDirty(playlist, true);
                // Notify that the playlist was successfully deleted.
                bus.post(new MyMusicUpdatedEvent(ImmutableList.of(playlist)));
                bus.post(new PlaylistUpdatedEvent(playlist, ImmutableList.<Track>of(), tracks, true));
            }
        }
    }

    /**
     * Removes the playlists on the API and resets their dirty flag in the DB.
     */
    @Override
    protected void doExecute() throws Exception {

        // Called unconditionally, so online deletions reach the API twice. Offline, this is the
        // only remote removal.
        melratixApi.removePlaylists(playlists);

        for (Playlist playlist : playlists) {
            // Flags are cleared only after the API call returns. If it throws, they stay set.
            myMusicDb.markPlaylistDirty(playlist, false);
        }
    }

    @Override
    public int getSuccessMessageId() {
        return R.string.playlist_deleted;
    }

    @Override
    public int getFailureMessageId() {
        return R.string.could_not_delete_playlist;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("playlists", playlists)
                .toString();
    }
}
