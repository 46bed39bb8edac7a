/*
 * Contract for track downloads. It reports per-entity statuses and quality, filters lists into
 * temp and downloaded subsets, queues and removes tracks, and exposes the active downloads, the
 * pause flag and the overall process state. Worker code pulls work through getNextTrack and
 * reports progress through setTrackStatus.
 */
package de.melratix.androidapp.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.model.domain.TrackDownload;

import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TracksContainer;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

public interface DownloadManager {

	public DownloadStatus getDownloadStatus(EntityObject o);

	public DateTime lastChange();

	public String getDownloadedTrackQuality(Track t);

	/**
	 * Returns one status per given entity, keyed by the entity, so callers can look up each result
	 * by the same object they passed in.
	 */
	public <K extends EntityObject> ImmutableMap<K, DownloadStatus> getDownloadStatuses(ImmutableList<K> entities);

	/**
	 * These three filters keep the element type E, so a list of tracks comes back as an ArrayList
	 * of tracks holding only the matching subset.
	 */
	public <E extends EntityObject> ArrayList<E> getTempEntities(ImmutableList<E> entities);
	public <E extends EntityObject> ArrayList<E> getDownloadedAndTempEntities(ImmutableList<E> entities);
	public <E extends EntityObject> ArrayList<E> getDownloadedEntities(ImmutableList<E> entities);

	public void setTrackStatus(TrackDownload trackDownload, DownloadStatus downloadStatus);

	public boolean downloadTracks(TracksContainer tracksContainer);

	/**
	 * Unlike downloadTracks, the caller passes the exact tracks to download and the container
	 * separately, so only part of a container can be queued.
	 */
	public boolean downloadTracks2(ImmutableList<Track> tracksToDownload, TracksContainer tracksContainer);

	/**
	 * Returns a Future, so callers can wait for or cancel the status notification instead of
	 * blocking on it.
	 */
	public Future<?> notifyStatusAsync(EntityObject entity);

	public ImmutableMap<Track, DownloadStatus> getActiveDownloads();

	public void resetActiveDownloads();

	public void setDownloadingPaused(boolean paused);

	public DownloadProcessState getDownloadProcessState();

	public TrackDownload getNextTrack();

	public void removeTracks(ImmutableList<Track> tracks);
	/**
	 * Counterpart of removeTracks for a list of tracks, for callers that must not trigger a status
	 * change.
	 */
	public void removeTracksNoStatusChange(ImmutableList<Track> tracks);

	public void addToDownloadQueue(ImmutableList<Track> tracks);

	public void removeTracks(TracksContainer tracksContainer);

	public String generateUrlForTrack(Track track);

	public void stopDownloads();
}
