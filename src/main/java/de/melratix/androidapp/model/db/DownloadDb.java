package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.TrackDownload;

import domain.models.Album;
import domain.models.Track;
import domain.models.TracksContainer;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Keeps download state per track and per container. Tracks and containers are looked up
 * individually or in bulk, and every status is a DownloadStatus value.
 */
public interface DownloadDb {

    /**
     * Returns the status of the given container
     */
    public DownloadStatus getContainerStatus(TracksContainer container) throws DbException;

    /**
     * Inserts the container if it is not yet stored, otherwise overwrites its status. Unlike most
     * methods here, it declares no DbException.
     */
    public void createOrUpdateContainer(TracksContainer container, DownloadStatus status);
    
    /**
     * Counterpart to createOrUpdateContainer: it clears the container's download mark and may
     * throw DbException.
     */
    public void unmarkContainerForDownload(TracksContainer container)  throws DbException;
    
    /**
     * Bulk status lookup keyed by container ID, so many containers take one call instead of one
     * call each.
     */
    public Map<Long, DownloadStatus> getContainerIdStatusMap(ImmutableList<TracksContainer> container);
    
    /**
     * Bulk form of getTrackStatus, keyed by track ID. Like the container variant, it declares no
     * DbException.
     */
    public Map<Long, DownloadStatus> getTrackIdStatusMap(ImmutableList<Track> tracks);

    /**
     * Returns the download status of the given track
     */
    public DownloadStatus getTrackStatus(Track track) throws DbException;

    /**
     * Sets the download status for a track.
     */
    public void setTrackStatus(Track track, DownloadStatus downloadStatus) throws DbException;

    /**
     * Adds the given tracks to the downloads DB with the status QUEUED.<br>
     * <br>
     * The returned list contains the status of all the tracks that were added to the DB.
     */
    public ImmutableList<DownloadStatus> addDownloads(ImmutableList<Track> tracks, TracksContainer container) throws DbException;

    /**
     * Returns the number of tracks currently queued or downloading
     */
    public int getActiveDownloadCount() throws DbException;

    /**
     * Returns the complete list of currently active downloads. This includes downloads that are
     * running at the moment, as well as those that are still queued
     */
    public ImmutableMap<Track, DownloadStatus> getActiveDownloads() throws DbException;

    /**
     * Returns the oldest of the most recently failed downloads, as well as its container(s) This
     * permits downloads to be retried. Only the given number of most recently failed downloads will
     * be considered.
     */
    public TrackDownload getRecentlyFailedTrack(int tracks) throws DbException;

    /**
     * Returns the oldest failed download, if it was last tried before {@code olderThan}
     */
    public TrackDownload getOlderFailedTrack(DateTime olderThan) throws DbException;

    /**
     * Returns the quality in which the given track should get downloaded, or null if the quality is
     * not known.
     */
    public String getTrackQuality(Track track) throws DbException;

    /**
     * Marks the given quality as the one in which the given track should get streamed.<br>
     * <br>
     * If there is no track in the DB with this ID, it is ignored.
     */
    public void setTrackQuality(Track track, String trackQuality) throws DbException;

    /**
     * Adds the given track as a cached download in the given quality.
     */
    public void addCachedDownload(Track track, TracksContainer fromPlaylist, String trackQuality) throws DbException;

    /**
     * Returns the next queued for downloads. If no new download is remaining, null will be
     * returned.
     */
    public TrackDownload getNextQueuedTrack() throws DbException;

    /**
     * Sets all tracks that are downloaded but haven't set a quality, as downloaded in the given
     * quality.
     */
    public void updateDownloadedTracksWithoutKnownQuality(String quality) throws DbException;

    /**
     * Returns all tracks that are currently downloaded.
     */
    public ImmutableList<Track> getDownloadedTracks() throws DbException;

    /**
     * Returns all tracks that are listed in the DB.
     */
    public ImmutableList<Track> getTracks() throws DbException;

    /**
     * Returns all temporary playlists that are listed in the DB.
     */
    public ImmutableList<Playlist> getTempPlaylists() throws DbException;

    /**
     * Returns all tracks that are downloaded for cached playback.
     */
    public ImmutableList<Track> getCachedTracks() throws DbException;

	/**
	 * @return true if any Track of this album is downloaded, false otherwise
	 */
    public boolean hasOfflineTracksFor(Album album);

    /**
     * Returns all album that are downloaded
     */
	public ImmutableList<Album> getOfflineAlbums() throws DbException;

}
