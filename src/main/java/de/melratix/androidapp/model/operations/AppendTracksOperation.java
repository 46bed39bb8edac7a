package de.melratix.androidapp.model.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;

import domain.exceptions.ApiException;
import domain.exceptions.BuilderException;
import domain.models.Track;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

/**
 * Appends the given tracks after the playlist's existing ones. For example, existing [x] plus new
 * [a] gives [x, a]. The offline branch applies no playable filter.
 */
public class AppendTracksOperation extends PlaylistOperation {
    /**
     * The API, bus, DBs, manager and authentication come from PlaylistOperation. Only these three
     * fields are declared here.
     */
    @Inject
    transient Connectivity connectivity;
    @Inject
    transient DownloadDb downloadDb;
    @Inject
    transient UiSettings uiSettings;

    private final transient ImmutableList<Track> newTracks;

    public AppendTracksOperation(ImmutableList<Track> newTracks, Playlist playlist) {
        super(playlist);

        // Null is rejected. An empty list is accepted and re-stores the current tracks unchanged.
        this.newTracks = Preconditions.checkNotNull(newTracks);
    }

    @Override
    public void doPrepare() throws DbException, ApiException, BuilderException, MyMusicException {

        if (!connectivity.isOnline() || uiSettings.isOfflineModeActive()) {

            User user = authenticationManager.getUser();

            // Get the tracks from the database.
            ImmutableList<Track> tracks = tracksDb.getContainerTracks(playlist);
            // An empty local track list is treated as not loaded, so the API is asked. Offline it
            // cannot answer, and the playlist then counts as empty.
            if (tracks.isEmpty()) {
                tracks = Objects.firstNonNull(api.getContainerTracks(playlist), tracks);
            }
            // Append the  new tracks to the AddToPlaylist tracks.
            final ImmutableList<Track> tracksWithOldTracks = ImmutableList.copyOf(Iterables.concat(tracks, newTracks));

            // Build the new playlist.
            final Playlist alteredPlaylist = new PlaylistBuilder(playlist)
                    .trackCountAndLengthFromTracks(tracksWithOldTracks)
                    .build();

            // Store the playlist to the DB as local playlist with already loaded tracks.
            myMusicDb.addOrUpdateTempPlaylist(user, alteredPlaylist, tracksWithOldTracks);

            // Mark the playlist dirty.
            myMusicDb.markPlaylistDirty(alteredPlaylist, true);

            // Notify that the playlist was successfully appended.
            bus.post(new MyMusicUpdatedEvent(ImmutableList.of(alteredPlaylist)));
            SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
        } else {
            User user = authenticationManager.getUser();

            // Get the tracks as the server has them, or the local ones while unsent edits are
            // pending.
            ImmutableList<Track> tracks = myMusicManager.getTracks(playlist, true);
            if (tracks.isEmpty()) {
                tracks = api.getContainerTracks(playlist);
            }
            // Append the  new tracks to the AddToPlaylist tracks.
            final ImmutableList<Track> tracksWithOldTracks = ImmutableList.copyOf(Iterables.concat(tracks, newTracks));

            // Build the new playlist.
            final Playlist alteredPlaylist = new PlaylistBuilder(playlist)
                    .trackCountAndLengthFromTracks(tracksWithOldTracks)
                    .build();

            // Store the playlist to the DB.
            myMusicDb.addOrUpdatePlaylist(user, alteredPlaylist, tracksWithOldTracks);

            // Mark the playlist dirty.
            myMusicDb.markPlaylistDirty(alteredPlaylist, true);

            // Append the playlist to the API.
            api.updatePlaylistTracks(alteredPlaylist, tracksWithOldTracks);

            // Notify that the playlist was successfully appended.
            bus.post(new MyMusicUpdatedEvent(ImmutableList.of(alteredPlaylist)));
            // The event carries the combined list and the tracks present before the append.
            bus.post(new PlaylistUpdatedEvent(alteredPlaylist, tracksWithOldTracks, tracks, true));
            SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
        }
    }
}
