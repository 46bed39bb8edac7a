/*
 * Creates a playlist and stores it for the current user. Its tracks come from tracksIn, from the
 * container, or are empty. When connected and not in offline mode, the API creates the playlist
 * and returns its id, and every chosen track is stored. Otherwise only downloaded or cached tracks
 * whose token is absent or playable are kept, and they are stored as a temp playlist under an id
 * from GeneratePlaylistID. Both paths then call updatePlaylist to record a TEMP_ download status
 * for the playlist before MyMusicUpdatedEvent is posted.
 */
package de.melratix.androidapp.model.operations;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.MyMusicException;

import domain.exceptions.ApiException;
import domain.exceptions.BuilderException;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import events.Bus;

import java.util.Random;
import java.util.Vector;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

/**
 * If client is online:
 * 1. Creates playlist using API.
 * 2. Inserts playlist into DB.
 * 3. Publishes MyMusicUpdatedEvent.
 * If client is offline:
 * 4. Inserts playlist with its downloaded or cached tracks into DB as local playlist under a generated id.
 * 5. Publishes MyMusicUpdatedEvent.
 */
public class CreateOperation extends TwoStageOperation {
    /**
     * Used only when tracksIn is null or empty; it may itself be null, which gives an empty
     * playlist.
     */
    private final TracksContainer container;
    private final String title;
    private final ImmutableList<Track> tracksIn;
    /**
     * Only the container's track lookup gets this flag; updatePlaylist always passes false.
     */
    private final boolean syncFirst;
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
     * No argument is checked here, so nulls are handled only by the branches in doPrepare.
     */
    public CreateOperation(String title, TracksContainer container, ImmutableList<Track> tracksIn, boolean syncFirst) {
        this.title = title;
        this.container = container;
        this.tracksIn = tracksIn;
        this.syncFirst = syncFirst;
    }

    @Override
    public void doPrepare() throws DbException, ApiException, BuilderException, MyMusicException {

        Playlist playlist;
        ImmutableList<Track> playlistTracks;

        final User user = authenticationManager.getUser();

        // Explicit tracks win over the container, but an empty tracksIn counts as not given. With
        // container C and tracksIn empty, the playlist takes C's tracks.
        if (tracksIn != null && !tracksIn.isEmpty()) {
            playlistTracks = tracksIn;
        } else if (container != null) {
            playlistTracks = myMusicManager.getTracks(container, syncFirst);
        } else {
            playlistTracks = ImmutableList.of();
        }

        long playlistId;

        Vector<Track> theTracks = new Vector<Track>();


        // Online means connected and offline mode off; the same test is repeated below to choose
        // how the playlist is built and stored.
        if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
            playlistId = api.createPlaylist(title, playlistTracks);
        } else {
            // Offline only downloaded or cached tracks that are playable are kept.
            theTracks = new Vector<Track>();
            // For example, tracks [a, b, c] with a downloaded, b unknown and c cached but with a
            // token that is not playable keep only [a].
            for (int i = 0; i < playlistTracks.size(); i++) {
                DownloadStatus status = downloadDb.getTrackStatus(playlistTracks.get(i));
                if (status == DownloadStatus.DOWNLOADED || status == DownloadStatus.CACHED) {
                    TrackToken token = cachedTrackData.getTrackTokenFor((EntityObject) playlistTracks.get(i));
                    // A missing token does not exclude a track; only a token that exists and
                    // reports not playable does.
                    boolean isError = token != null && !token.isPlayable();
                    if (!isError) {
                        theTracks.add(playlistTracks.get(i));
                    }
                }
            }

            // The int id is widened to long and is local only, never sent to the API here.
            playlistId = GeneratePlaylistID();
        }

        // Build the playlist.

        if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
            playlist = new PlaylistBuilder()
                    .id(playlistId)
                    .title(title)
                    .trackCountAndLengthFromTracks(playlistTracks)
                    .build();

            // Online, unplayable or undownloaded tracks are stored too, unlike the offline branch.
            myMusicDb.addOrUpdatePlaylist(user, playlist, playlistTracks);
        } else {
            playlist = new PlaylistBuilder()
                    .id(playlistId)
                    .title(title)
                    .trackCountAndLengthFromTracks(ImmutableList.copyOf(theTracks))
                    .build();

            // Store the playlist to the DB as local playlist with already loaded tracks.
            myMusicDb.addOrUpdateTempPlaylist(user, playlist, ImmutableList.copyOf(theTracks));

            // This status is set first, and updatePlaylist just below recomputes it and may
            // replace it.
            downloadDb.createOrUpdateContainer(playlist, DownloadStatus.TEMP_UNKNOWN);
            bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.TEMP_UNKNOWN));
        }

        // Runs on both paths, so a playlist created online also gets a TEMP_ container status.
        updatePlaylist(playlist);

        // Notify that the playlist was successfully created.
        bus.post(new MyMusicUpdatedEvent(ImmutableList.of(playlist)));
    }

    public int GeneratePlaylistID() {
        int playlistId;
        final int min = 1000;
        final int max = 9999;

        final Random random = new Random();
        // nextInt(9000) yields 0 to 8999, so ids run from 1000 to 9999; a draw of 0 gives 1000.
        playlistId = random.nextInt(max - min + 1) + min;

        // Draws again while the user already has that id. If the lookup throws, 99999 is returned,
        // which lies outside the random range.
        try {
            // if an id which is already imported is created again, a new one is generated
            while (myMusicDb.hasPlaylistId(authenticationManager.getUser(), playlistId))
                playlistId = random.nextInt(max - min + 1) + min;

        } catch (Exception ex) {
            playlistId = 99999;
        }
        return playlistId;
    }

    public void updatePlaylist(final Playlist tracksContainer) {
        // Any exception in here is swallowed, so a failed status update never fails doPrepare,
        // though it may skip the status write or the event.
        try {
            // Tracks are read back without syncing first, and each one is counted by its download
            // status.
            ImmutableList<Track> theTracks = myMusicManager.getTracks(tracksContainer, false);

            DownloadStatus theStatus;
            int theCachedCount = 0, theDownloadedCount = 0;

            for (int i = 0; i < theTracks.size(); i++) {
                theStatus = downloadDb.getTrackStatus(theTracks.get(i));
                if (theStatus == DownloadStatus.DOWNLOADED) {
                    theDownloadedCount++;
                } else if (theStatus == DownloadStatus.CACHED) {
                    theCachedCount++;
                }
            }

            // Any cached track, when not all are cached, gives partial: 2 downloaded and 2 cached
            // has a cached count of 2 out of 4. Both counters are tested against the full size, so
            // only a uniform list reaches the all-downloaded or all-cached cases.
            if (theCachedCount > 0 && theCachedCount != theTracks.size() && theTracks.size() > 0) {
                downloadDb.createOrUpdateContainer(tracksContainer, DownloadStatus.TEMP_PARTIAL_CACHED);
                bus.post(new TracksContainerDownloadStatusChangedEvent(tracksContainer, DownloadStatus.TEMP_PARTIAL_CACHED));
            } else if (theDownloadedCount == theTracks.size() && theTracks.size() > 0) {
                downloadDb.createOrUpdateContainer(tracksContainer, DownloadStatus.TEMP_DOWNLOADED);
                bus.post(new TracksContainerDownloadStatusChangedEvent(tracksContainer, DownloadStatus.TEMP_DOWNLOADED));
            } else if (theCachedCount == theTracks.size() && theTracks.size() > 0) {
                downloadDb.createOrUpdateContainer(tracksContainer, DownloadStatus.TEMP_CACHED);
                bus.post(new TracksContainerDownloadStatusChangedEvent(tracksContainer, DownloadStatus.TEMP_CACHED));
            } else {
                // Reached for an empty list, or when nothing is cached and not all tracks are
                // downloaded, for example 1 downloaded and 2 unknown.
                downloadDb.createOrUpdateContainer(tracksContainer, DownloadStatus.TEMP_UNKNOWN);
                bus.post(new TracksContainerDownloadStatusChangedEvent(tracksContainer, DownloadStatus.TEMP_UNKNOWN));
            }
        } catch (Exception ignored) {
        }
    }
}
