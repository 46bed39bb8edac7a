package de.melratix.androidapp.model.operations;

import caching.CachedTrackData;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;

import domain.exceptions.ApiException;
import domain.exceptions.BuilderException;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import events.Bus;

import java.util.Vector;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

/**
 * Appends a container's tracks to a playlist. Offline, the result is stored as a temporary local
 * playlist. Online, it is stored and the full track list is pushed to the API at once.
 */
public class AppendTracksContainerOperation extends PlaylistOperation {
    private final transient TracksContainer container;
    @Inject
    transient MelratixApi api;
    @Inject
    transient AuthenticationManager authenticationManager;
    @Inject
    transient Bus bus;
    @Inject
    transient CachedTrackData cachedTrackData;
    @Inject
    transient Connectivity connectivity;
    @Inject
    transient DownloadDb downloadDb;
    @Inject
    transient MyMusicDb myMusicDb;
    @Inject
    transient MyMusicManager myMusicManager;
    @Inject
    transient TracksDb tracksDb;
    @Inject
    transient UiSettings uiSettings;

    /**
     * Passed only to the lookup of the container's tracks, never to the lookup of the playlist's
     * own tracks.
     */
    private final boolean syncFirst;

    public AppendTracksContainerOperation(TracksContainer container, Playlist playlist, boolean syncFirst) {
        super(playlist);

        this.container = Preconditions.checkNotNull(container);
        this.syncFirst = syncFirst;
    }

    @Override
    public void doPrepare() throws DbException, ApiException, BuilderException, MyMusicException {

        // Offline means either no connectivity or offline mode switched on. The nested test below
        // repeats this check.
        if (!connectivity.isOnline() || uiSettings.isOfflineModeActive()) {
            User user = authenticationManager.getUser();

            // Get the tracks from the database.
            final ImmutableList<Track> tracksFromContainer = myMusicManager.getTracks(container, syncFirst);
            // The playlist's own tracks come from the database alone, so a playlist with no stored
            // tracks counts as empty, while the online branch syncs them first.
            final ImmutableList<Track> tracksFromPlaylist = tracksDb.getContainerTracks(playlist);
            // The existing playlist tracks come first and the container tracks follow. For example,
            // playlist [x] and container [a, b] give [x, a, b].
            final ImmutableList<Track> tracksWithTracks = ImmutableList.copyOf(Iterables.concat(tracksFromPlaylist, tracksFromContainer));

            // Build the new playlist.
            Vector<Track> theTracks = new Vector<Track>();

            if (!connectivity.isOnline() || uiSettings.isOfflineModeActive()) {
                // Offline only downloaded or cached tracks that are playable are kept.
                theTracks = new Vector<Track>();
                for (int i = 0; i < tracksWithTracks.size(); i++) {
                    // A track is kept only when it is downloaded or cached and its token is absent
                    // or playable. A missing token does not drop the track.
                    DownloadStatus status = downloadDb.getTrackStatus(tracksWithTracks.get(i));
                    if (status == DownloadStatus.DOWNLOADED || status == DownloadStatus.CACHED) {
                        TrackToken token = cachedTrackData.getTrackTokenFor((EntityObject) tracksWithTracks.get(i));
                        boolean isError = token != null && !token.isPlayable();
                        if (!isError) {
                            theTracks.add(tracksWithTracks.get(i));
                        }
                    }
                }
            } else {
                theTracks.addAll(tracksWithTracks);
            }

            // Count and length come from the filtered tracks, so they match what is stored rather
            // than the full concatenation.
            final Playlist alteredPlaylist = new PlaylistBuilder(playlist)
                    .trackCountAndLengthFromTracks(ImmutableList.copyOf(theTracks))
                    .build();

            // Store the playlist to the DB as local playlist with already loaded tracks.
            myMusicDb.addOrUpdateTempPlaylist(user, alteredPlaylist, ImmutableList.copyOf(theTracks));
            // Mark the playlist dirty.
            myMusicDb.markPlaylistDirty(alteredPlaylist, true);

            // Notify that the playlist was successfully appended.
            bus.post(new MyMusicUpdatedEvent(ImmutableList.of(alteredPlaylist)));
            SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
        } else {
            // If the API update throws, the DB already holds the new tracks and the playlist has
            // already been marked dirty.
            User user = authenticationManager.getUser();

            // Get the tracks from the database.
            final ImmutableList<Track> tracksFromContainer = myMusicManager.getTracks(container, syncFirst);
            final ImmutableList<Track> tracksFromPlaylist = myMusicManager.getTracks(playlist, true);
            final ImmutableList<Track> allTracks = ImmutableList.copyOf(Iterables.concat(tracksFromPlaylist, tracksFromContainer));

            final Playlist alteredPlaylist = new PlaylistBuilder(playlist)
                    .trackCountAndLengthFromTracks(allTracks)
                    .build();

            // Store the playlist to the DB.
            myMusicDb.addOrUpdatePlaylist(user, alteredPlaylist, allTracks);

            // Mark the playlist dirty.
            myMusicDb.markPlaylistDirty(alteredPlaylist, true);

            // Append the playlist to the API.
            api.updatePlaylistTracks(alteredPlaylist, allTracks);

            // Notify that the playlist was successfully appended.
            bus.post(new MyMusicUpdatedEvent(ImmutableList.of(alteredPlaylist)));
            // This event is posted only online. It carries the full list and the playlist's
            // previous tracks.
            bus.post(new PlaylistUpdatedEvent(alteredPlaylist, allTracks, tracksFromPlaylist, true));
            SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
        }
    }
}
