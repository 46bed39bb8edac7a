/*
 * Keeps download state for single tracks and for containers in the SQLite tables "Downloads" and
 * "ContainerDownloads", reached through the injected db helper. Adding rows tries an insert and,
 * if that throws, falls back to a status update on the existing row. Reads build raw SQL with
 * DownloadStatus.dbValue codes and map the integers back with DownloadStatus.fromDbValue. Queued
 * rows carry an increasing position that getNextQueuedTrack orders by. Failed rows carry
 * failure_count and last_failure_at, which markAsFailed maintains and the two failed-track queries
 * select on. Entity lists come from the static Track/Album/Playlist helpers, given a JOIN/WHERE
 * suffix.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import caching.CachedTrackData;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.BasicTracksContainer;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.TrackDownload;

import domain.models.Album;
import domain.models.Track;
import domain.models.TracksContainer;
import domain.util.Entities;
import domain.util.TimeProvider;

import events.Bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * @see de.melratix.androidapp.model.db.DownloadDb
 */
public class DefaultDownloadDb implements DownloadDb {

  /**
   * Stateless helpers shared by every instance; each call passes a SQL suffix that joins or
   * filters the entity's own table.
   */
  private static final TrackDbUtil TRACK_DB_UTIL = new TrackDbUtil();
  private static final AlbumDbUtil ALBUM_DB_UTIL = new AlbumDbUtil();
  private static final PlaylistDbUtil PLAYLIST_DB_UTIL = new PlaylistDbUtil();


  /**
   * The injected fields are set by the injector after construction, so no method may run before
   * injection has finished.
   */
  @Inject
  MelratixDbHelper dbHelper;
  @Inject
  TracksDb tracksDb;
  @Inject
  Bus bus;
  @Inject
  MyMusicManager myMusicManager;
  
  /**
   * Only its null check in getActiveDownloads matters here: when it is null, that method passes no
   * tracks on and returns an empty map.
   */
  @Inject
  CachedTrackData cachedTrackData; 
  
  /**
   * Supplies the time written to last_failure_at, which getOlderFailedTrack compares and both
   * failed-track queries sort by.
   */
  @Inject
  TimeProvider timeProvider;

  @Override
  public void createOrUpdateContainer(TracksContainer container, DownloadStatus status) {
    // Inserts the container row and turns the call into an update when the insert throws, so a
    // second call for a container already stored only changes its status.
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    try {
      values.clear();
      values.put("container", container.getId());
      values.put("container_type", container.getContainerType().typeId);
      values.put("container_status", status.dbValue);
      // CONFLICT_FAIL leaves a conflicting row unchanged; any exception raised here goes to the
      // catch below.
      DbUtils.insertWithOnConflict(writableDatabase, "ContainerDownloads", null, values, SQLiteDatabase.CONFLICT_FAIL);
    } catch (Exception e) {
      // The fallback writes only container_status, so a container_type stored earlier is kept.
      setContainerStatus(container, status);
    }
  }

  @Override
  public ImmutableList<DownloadStatus> addDownloads(ImmutableList<Track> tracks, TracksContainer container) throws DbException {
    // Queues each track at the back of the queue, then reads back every track's status in input
    // order. Any track still in ERROR is put back to QUEUED, and the returned list reports QUEUED
    // for it. If an insert throws, the existing row, whatever its status, is set to QUEUED and
    // keeps its old position.
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    for(Track track : tracks) {
      try {
        values.clear();
        values.put("track", track.getId());
        values.put("status", DownloadStatus.QUEUED.dbValue);
        // Each insert asks the table again for MAX(position), so consecutive inserts line up. With
        // a current maximum of 7, three new tracks get 8, 9 and 10, provided each insert succeeds.
        values.put("position", getNextQueuePosition());
        values.put("quality", track.getQuality());
        // Without a container the container columns stay unset; getTrack then returns a
        // TrackDownload with a null container for this row.
        if (container != null) {
          values.put("container", container.getId());
          values.put("container_type", container.getContainerType().typeId);
        }
        DbUtils.insertWithOnConflict(writableDatabase, "Downloads", null, values, SQLiteDatabase.CONFLICT_FAIL);
      } catch (Exception e) {
        setTrackStatus(track, DownloadStatus.QUEUED);
      }
    }

    // Tracks with no row come back UNKNOWN, because getTrackIdStatusMap fills that default for
    // every requested id.
    ImmutableList<DownloadStatus> trackStatuses = getTrackStatuses(tracks);
    /* Re-queue failed downloads */
    List<DownloadStatus> filteredStatus = new ArrayList<>(trackStatuses.size());
    // Index i lines statuses up with tracks, because getTrackStatuses keeps the input order,
    // duplicates included.
    for (int i = 0; i < trackStatuses.size(); i++) {
      DownloadStatus status = trackStatuses.get(i);
      if (status == DownloadStatus.ERROR) {
        Track track = tracks.get(i);
        setTrackStatus(track, DownloadStatus.QUEUED);
        status = DownloadStatus.QUEUED;
      }
      filteredStatus.add(status);
    }

    return ImmutableList.copyOf(filteredStatus);
  }
  @Override
  public void addCachedDownload(Track track, TracksContainer container, String quality) throws DbException {
    // Adds the track straight in the CACHED state at the end of the queue. With CONFLICT_IGNORE a
    // conflicting insert is dropped, so the existing row keeps its status and quality.
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
   
    values.clear();
    values.put("track", track.getId());
    values.put("status", DownloadStatus.CACHED.dbValue);
    values.put("position", getNextQueuePosition());
    values.put("quality", quality);
    if (container != null) {
      values.put("container", container.getId());
      values.put("container_type", container.getContainerType().typeId);
    }
    DbUtils.insertWithOnConflict(writableDatabase, "Downloads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
  }
  
  @Override
  public void setTrackStatus(Track track, DownloadStatus status) {
    // Only QUEUED, DOWNLOADING, PARTIAL, CACHED and DOWNLOADED are stored as a plain status
    // change. ERROR also increments the failure counter and stamps the time. Every other status
    // deletes the track's row.
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    switch (status) {
      case QUEUED:
      case DOWNLOADING:
      case PARTIAL:
      case CACHED:
      {
        ContentValues values = new ContentValues(1);
        values.put("status", status.dbValue);
        // The filter is on the track id alone, so every row for that track changes. When no row
        // exists nothing happens; this never inserts.
        writableDatabase.update("Downloads", values, String.format("%s=?", "Downloads.track"),
                                new String[] {String.valueOf(track.getId())});
        break;
      }
      case DOWNLOADED:
      {
        ContentValues values = new ContentValues(1);
        values.put("status", status.dbValue);
        writableDatabase.update("Downloads", values, String.format("%s=?", "Downloads.track"),
                                new String[]{String.valueOf(track.getId())});
        break;
      }
      case ERROR:
      {
        // Goes through markAsFailed so that failure_count and last_failure_at stay in step with
        // the ERROR status.
        markAsFailed(track.getId());
        break;
      }
      default:
      {
        // Reached by UNKNOWN, UNAVAILABLE and every TEMP_ value, among others: the row is removed
        // rather than given that status.
        removeTrackFromDownloads(track.getId(), writableDatabase);
        break;
      }
    }
  }
  
  
  
  @Override
  public void setTrackQuality(Track track, String quality) {
    // Overwrites quality on every row of the track and does nothing when the track has no row.
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues(1);
    values.put("quality", quality);
    writableDatabase.update("Downloads", values, String.format("%s=?", "Downloads.track"),
            new String[] { String.valueOf(track.getId()) });
  }

  public void setContainerStatus(TracksContainer container, DownloadStatus status) {
    // Each branch runs the same update, so any status is written to container_status as it stands.
    // Only rows that already exist change, so the first row must come from
    // createOrUpdateContainer. The filter uses the container id without container_type, so rows of
    // any type with that id change.
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    switch (status) {
      case QUEUED:
      case DOWNLOADING:
      case PARTIAL:
      case CACHED:
        {
          ContentValues values = new ContentValues(1);
          values.put("container_status", status.dbValue);
          writableDatabase.update("ContainerDownloads", values,
                  String.format("%s=?", "ContainerDownloads.container"),
                  new String[] { String.valueOf(container.getId()) });
          break;
        }
      case DOWNLOADED:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case ERROR:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case UNKNOWN:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case PARTIAL_CACHED:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case OFFLINE:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case PARTIALLY_OFFLINE:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case TEMP_DOWNLOADING:
      case TEMP_QUEUED:
      case TEMP_PARTIAL:
      case TEMP_CACHED:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case TEMP_PARTIAL_CACHED:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case TEMP_DOWNLOADED:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case TEMP_OFFLINE:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case TEMP_PARTIALLY_OFFLINE:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case TEMP_ERROR:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      case TEMP_UNKNOWN:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
      default:
      {
        ContentValues values = new ContentValues(1);
        values.put("container_status", status.dbValue);
        writableDatabase.update("ContainerDownloads", values,
                String.format("%s=?", "ContainerDownloads.container"),
                new String[] { String.valueOf(container.getId()) });
        break;
      }
    }
  }
  
  private int getCurrentFailureCount(long trackId) {
    // Returns 0 when the track has no row, so markAsFailed then computes a count of 1, although
    // its update matches no row.
    int failureCount = 0;
    String sql = String.format("SELECT %s FROM %s WHERE %s=%d",
            "Downloads.failure_count", "Downloads", "Downloads.track", trackId);
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      // The id is formatted into the SQL as %d; with several rows only the first one's count is
      // read.
      if (!cursor.moveToFirst()) {
        return failureCount;
      }
      return cursor.getInt(0);
    } finally {
      DbUtils.closeQuietly(cursor);
    }
  }

  @Override
  public DownloadStatus getTrackStatus(Track track) throws DbException {
    // A track with no row reports UNKNOWN rather than throwing, so callers cannot tell "never
    // added" from a stored UNKNOWN.
    String sql = String.format("SELECT %s FROM %s WHERE %s=%d",
            "Downloads.status", "Downloads", "Downloads.track", track.getId());
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      if (!cursor.moveToFirst()){
        return DownloadStatus.UNKNOWN;
      }
      int statusInt = cursor.getInt(0);
      return DownloadStatus.fromDbValue(statusInt);
    } finally {
      DbUtils.closeQuietly(cursor);
    }
  }
  
  @Override
  public String getTrackQuality(Track track) throws DbException {
    // "NONE" marks a track with no row; a stored quality is returned unchanged.
    String sql = String.format("SELECT %s FROM %s WHERE %s=%d",
            "Downloads.quality", "Downloads", "Downloads.track", track.getId());
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      if (!cursor.moveToFirst()) {
        return "NONE";
      }
      return cursor.getString(0);
    } finally {
      DbUtils.closeQuietly(cursor);
    }
  }

  @Override
  public DownloadStatus getContainerStatus(TracksContainer container) throws DbException {
    // Looks up by container id only; a container with no row reports UNKNOWN.
    String sql = String.format("SELECT %s FROM %s WHERE %s=%d",
            "ContainerDownloads.container_status", "ContainerDownloads",
            "ContainerDownloads.container", container.getId());
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      if (!cursor.moveToFirst()){
        return DownloadStatus.UNKNOWN;
      }
      int statusInt = cursor.getInt(0);
      return DownloadStatus.fromDbValue(statusInt);
    } finally {
      DbUtils.closeQuietly(cursor);
    }
  }

  @Override
  public ImmutableMap<Track, DownloadStatus> getActiveDownloads() throws DbException {
	  
    // Lists tracks joined to their Downloads row, leaving out DOWNLOADED, ERROR, CACHED,
    // UNAVAILABLE and the TEMP forms of the first three, ordered by queue position. TEMP_QUEUED,
    // TEMP_DOWNLOADING and TEMP_PARTIAL therefore count as active.
    String nonFailedSqlAddition = String.format("JOIN %s ON %s=%s WHERE %s NOT IN (%d, %d, %d, %d, %d, %d, %d) ORDER BY %s ASC",
            "Downloads", "Tracks.track_id", "Downloads.track", "Downloads.status",
            DownloadStatus.DOWNLOADED.dbValue, DownloadStatus.ERROR.dbValue, DownloadStatus.CACHED.dbValue,
            DownloadStatus.TEMP_DOWNLOADED.dbValue, DownloadStatus.TEMP_ERROR.dbValue, DownloadStatus.TEMP_CACHED.dbValue, DownloadStatus.UNAVAILABLE.dbValue,
            "Downloads.position");
    
    

    // The join drops Downloads rows whose track is missing from Tracks, so the map can hold fewer
    // entries than getActiveDownloadCount reports.
    ImmutableList<Track> nonFailedTracks = TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), nonFailedSqlAddition, true);
    ImmutableList<Track> tracks = ImmutableList.<Track>builder().addAll(nonFailedTracks).build();
     
    Vector<Track> thetracks = new Vector<Track>();
    for(int x = 0; x < tracks.size(); x++)
    {
    	

    	// The condition does not depend on x, so either every track is copied or none is.
    	if(cachedTrackData != null){
    		thetracks.add(tracks.get(x));
    	}
    }
    
    // Statuses are read again for the same list, in the same order, so zip pairs each track with
    // its own status.
    ImmutableList<DownloadStatus> statuses = getTrackStatuses(ImmutableList.copyOf(thetracks));
    ImmutableMap<Track, DownloadStatus> map = null;  
    
    try{
    	// ImmutableMap keeps insertion order, so the map iterates in queue position order; callers
    	// must handle a null result.
    	map =  zip(thetracks, statuses) ;
    }catch(IllegalArgumentException ex){
    	// Duplicate tracks or mismatched sizes; null is returned
    }
    
    
    return map;
  

  }

  @Override
  public int getActiveDownloadCount() throws DbException {
    int count = 0;
    // Excludes the same seven statuses as getActiveDownloads but counts Downloads rows without
    // joining Tracks, so rows whose track no longer exists are still counted.
    String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s NOT IN (%d, %d, %d, %d, %d, %d, %d)",
            "Downloads", "Downloads.status",
            DownloadStatus.DOWNLOADED.dbValue, DownloadStatus.CACHED.dbValue,
            DownloadStatus.TEMP_DOWNLOADED.dbValue, DownloadStatus.TEMP_CACHED.dbValue, DownloadStatus.UNAVAILABLE.dbValue,
            DownloadStatus.ERROR.dbValue, DownloadStatus.TEMP_ERROR.dbValue);
    Cursor cursor = null;
    try {
      cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
      // COUNT(*) always returns one row, so the fallback of 0 applies only if the cursor is empty.
      if (!cursor.moveToFirst()){
        return count;
      }
      return cursor.getInt(0);
    } finally {
      DbUtils.closeQuietly(cursor);
    }
  }

  @Override
  public void unmarkContainerForDownload(TracksContainer container) throws DbException {
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    // Unlike setContainerStatus, the delete matches both id and type. The tracks' own Downloads
    // rows are left in place.
    DbUtils.delete(writableDatabase, "ContainerDownloads",
            String.format("%s=? AND %s=?", "ContainerDownloads.container", "ContainerDownloads.container_type"),
            new String[] { String.valueOf(container.getId()), String.valueOf(container.getContainerType().typeId) });
  }

  @Override
  public ImmutableList<Album> getOfflineAlbums() throws DbException {
	  // Albums count as offline when their album-type container row holds any of ten statuses:
	  // DOWNLOADED, CACHED, PARTIAL_CACHED, OFFLINE, PARTIALLY_OFFLINE and the TEMP form of each.
	  String sqlAddition = String.format("JOIN %s ON %s=%s WHERE %s=%d AND %s IN (%d,%d,%d,%d,%d,%d,%d,%d,%d,%d)",
	            "ContainerDownloads", "ContainerDownloads.container", "Albums.album_id",
	            "ContainerDownloads.container_type", TracksContainer.ContainerType.Album.typeId,
	            "ContainerDownloads.container_status",
	            DownloadStatus.DOWNLOADED.dbValue, DownloadStatus.CACHED.dbValue, DownloadStatus.PARTIAL_CACHED.dbValue,
	            DownloadStatus.OFFLINE.dbValue, DownloadStatus.PARTIALLY_OFFLINE.dbValue, DownloadStatus.TEMP_DOWNLOADED.dbValue,
	            DownloadStatus.TEMP_CACHED.dbValue, DownloadStatus.TEMP_PARTIAL_CACHED.dbValue, DownloadStatus.TEMP_OFFLINE.dbValue, DownloadStatus.TEMP_PARTIALLY_OFFLINE.dbValue);
	  return ALBUM_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);  
  }
  
  @Override
  public ImmutableList<Track> getTracks() throws DbException {
	  // Tracks that are downloaded or cached, in either the permanent or the TEMP form.
	  // getCachedTracks and getDownloadedTracks below each return one half of this set.
	  String sqlAddition = String.format("JOIN %s ON %s=%s WHERE %s IN (%d,%d,%d,%d)",
	            "Downloads", "Downloads.track", "Tracks.track_id",
	            "Downloads.status",
	            DownloadStatus.DOWNLOADED.dbValue, DownloadStatus.CACHED.dbValue,  DownloadStatus.TEMP_DOWNLOADED.dbValue,
	            DownloadStatus.TEMP_CACHED.dbValue);
	  return TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);	 
  }

  @Override
  public ImmutableList<Track> getCachedTracks() throws DbException {
	  String sqlAddition = String.format("JOIN %s ON %s=%s WHERE %s IN (%d,%d)",
	            "Downloads", "Downloads.track", "Tracks.track_id",
	            "Downloads.status",
	            DownloadStatus.CACHED.dbValue,  DownloadStatus.TEMP_CACHED.dbValue);
	  return TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);	 
  }
  
  @Override
  public ImmutableList<Track> getDownloadedTracks() throws DbException {
	  String sqlAddition = String.format("JOIN %s ON %s=%s WHERE %s IN (%d,%d)",
	            "Downloads", "Downloads.track", "Tracks.track_id",
	            "Downloads.status",
	            DownloadStatus.DOWNLOADED.dbValue,  DownloadStatus.TEMP_DOWNLOADED.dbValue);
	  return TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);	 
  }
  
  @Override
  public ImmutableList<Playlist> getTempPlaylists() throws DbException {
	  // Playlist-type containers whose status is any of the eleven TEMP_ values listed, from
	  // queued through downloaded, error, unavailable and unknown.
	  String sqlAddition = String.format("JOIN %s ON %s=%s WHERE %s=%d AND %s IN (%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d)",
	            "ContainerDownloads", "ContainerDownloads.container", "Playlists.playlist_id",
	            "ContainerDownloads.container_type", TracksContainer.ContainerType.Playlist.typeId,
	            "ContainerDownloads.container_status",
	            DownloadStatus.TEMP_DOWNLOADED.dbValue, DownloadStatus.TEMP_DOWNLOADING.dbValue, DownloadStatus.TEMP_QUEUED.dbValue,
	            DownloadStatus.TEMP_ERROR.dbValue, DownloadStatus.TEMP_PARTIAL.dbValue, DownloadStatus.TEMP_UNAVAILABLE.dbValue,
	            DownloadStatus.TEMP_PARTIAL_CACHED.dbValue, DownloadStatus.TEMP_CACHED.dbValue, DownloadStatus.TEMP_OFFLINE.dbValue,
	            DownloadStatus.TEMP_PARTIALLY_OFFLINE.dbValue, DownloadStatus.TEMP_UNKNOWN.dbValue);
	  return PLAYLIST_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);  
  }
  
  @Override
	public void updateDownloadedTracksWithoutKnownQuality(String quality) throws DbException{
	  // Replaces quality only where it is literally "n/a"; the status is not checked, so queued
	  // rows with "n/a" change too.
	  SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
	  ContentValues values = new ContentValues(1);
	  values.put("quality", quality);
	  writableDatabase.update("Downloads", values, 
	                               String.format("%s=?", "Downloads.quality"), new String[] {"n/a" });
	}

  @Override
  public TrackDownload getNextQueuedTrack() throws DbException {
    // Picks the queued or partial row, permanent or TEMP, with the lowest position. Partial rows
    // are therefore picked again along with fresh ones, and null means none is waiting.
    String sql = String.format("SELECT %s, %s, %s FROM %s " +
                    "WHERE %s IN (%d, %d, %d, %d) " +
                    "ORDER BY %s LIMIT 1",
            "Downloads.track", "Downloads.container", "Downloads.container_type", "Downloads",
            "Downloads.status", DownloadStatus.QUEUED.dbValue, DownloadStatus.PARTIAL.dbValue,
            DownloadStatus.TEMP_QUEUED.dbValue, DownloadStatus.TEMP_PARTIAL.dbValue,
            "Downloads.position");
    return getTrack(sql);
  }

  @Override
  public TrackDownload getRecentlyFailedTrack(int maximumFailureCount) throws DbException {
    // Failed rows whose failure_count is at most the limit, ordered by last_failure_at ascending,
    // so the one that failed earliest comes first. With a limit of 3, a row at count 3 qualifies
    // and one at count 4 does not.
    String sql = String.format("SELECT %s, %s, %s FROM %s " +
                    "WHERE %s IN (%d,%d) AND %s <= %d " +
                    "ORDER BY %s LIMIT 1",
            "Downloads.track", "Downloads.container", "Downloads.container_type", "Downloads",
            "Downloads.status", DownloadStatus.ERROR.dbValue, DownloadStatus.TEMP_ERROR.dbValue,
            "Downloads.failure_count", maximumFailureCount,
            "Downloads.last_failure_at");
    return getTrack(sql);
  }

  @Override
  public TrackDownload getOlderFailedTrack(DateTime olderThan) throws DbException {
    // Failed rows whose last failure is at or before the given instant, compared in epoch
    // milliseconds, earliest first. There is no failure-count limit here.
    String sql = String.format("SELECT %s, %s, %s FROM %s " +
                    "WHERE %s IN (%d,%d) AND %s <= %d " +
                    "ORDER BY %s LIMIT 1",
            "Downloads.track", "Downloads.container", "Downloads.container_type", "Downloads",
            "Downloads.status", DownloadStatus.ERROR.dbValue, DownloadStatus.TEMP_ERROR.dbValue,
            "Downloads.last_failure_at", olderThan.getMillis(),
            "Downloads.last_failure_at");
    return getTrack(sql);
  }

  private TrackDownload getTrack(String sql) throws DbException {
    // Reads the first row of the given query; a container is built only when both container
    // columns are non-null. The cursor is closed before the Track is loaded, so the two queries
    // never hold cursors at once.
    long trackId;
    TracksContainer container = null;
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      trackId = cursor.getLong(0);
      if (!cursor.isNull(1) && !cursor.isNull(2)) {
        container = new BasicTracksContainer(cursor.getLong(1), TracksContainer.ContainerType.fromTypeId(cursor.getInt(2)), -1);
      }
    } finally {
      DbUtils.closeQuietly(cursor);
    }
    String sqlAddition = String.format("WHERE %s=%d", "Tracks.track_id", trackId);
    ImmutableList<Track> tracks = TRACK_DB_UTIL.getEntities(dbHelper.getReadableDatabase(), sqlAddition, true);
    // If the Track is gone from Tracks, the row is marked failed, which also raises failure_count.
    // Repeated picks push it past the limit of getRecentlyFailedTrack, so it stops coming back
    // from there.
    if (tracks.isEmpty()) {
      /* Track does not exist anymore */
      markAsFailed(trackId);
      return null;
    }
    Track track = tracks.get(0);
    return new TrackDownload(track, container);
  }
  
  private void markAsFailed(long trackId) {
    // Reads the current count first, then writes ERROR, count + 1 and the current time in one
    // update; a row at count 2 becomes count 3.
    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
    int currentFailureCount = getCurrentFailureCount(trackId);
    ContentValues values = new ContentValues(3);
    values.put("status", DownloadStatus.ERROR.dbValue);
    values.put("failure_count", currentFailureCount + 1);
    values.put("last_failure_at", timeProvider.getTime().getMillis());
    writableDatabase.update("Downloads", values, String.format("%s=?", "Downloads.track"),
            new String[] {String.valueOf(trackId)});
  }
  
  private static <K, V> ImmutableMap<K, V> zip(List<K> keys, List<V> values) {
    // Pairs keys[i] with values[i], and the map keeps the key order: [A, B] with [QUEUED,
    // DOWNLOADING] gives {A=QUEUED, B=DOWNLOADING}. Null lists throw NullPointerException. A size
    // mismatch, or a key repeated when build() runs, throws IllegalArgumentException.
    Preconditions.checkNotNull(keys);
    Preconditions.checkNotNull(values);
    Preconditions.checkArgument(keys.size() == values.size());
    ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
    for (int i = 0; i < keys.size(); i++) {
      builder.put(keys.get(i), values.get(i));
    }
    return builder.build();
  }
  
  private void removeTrackFromDownloads(long trackId, SQLiteDatabase writableDatabase) {
    // Deletes every Downloads row for the track, whatever its status or container.
    DbUtils.delete(writableDatabase, "Downloads", String.format("%s=?", "Downloads.track"),
            new String[]{ String.valueOf(trackId) });
  }
  
  /**
   * Calculates the position in the download queue for the next added
   * download.
   */
  private int getNextQueuePosition() {
    // Starts at 1, and the cursor's single MAX row then replaces it with maxPosition + 1; a
    // current maximum of 9 yields 10.
    int nextPosition = 1;
    String sql = String.format("SELECT MAX(%s) FROM %s", "Downloads.position", "Downloads");
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      if (cursor.moveToFirst()) {
        int maxPosition = cursor.getInt(0);
        nextPosition = maxPosition + 1;
      }
    } finally {
      DbUtils.closeQuietly(cursor);
    }
    return nextPosition;
  }
  
  @Override
  public Map<Long, DownloadStatus> getTrackIdStatusMap(ImmutableList<Track> tracks) {
    // Every requested id starts as UNKNOWN, so the map has an entry for every track even when it
    // has no row. Ids are de-duplicated and comma-joined into the IN list. Rows read from the
    // cursor overwrite the defaults, and if a track has several rows the last one read wins.
    Map<Long, DownloadStatus> statuses = Maps.newHashMap();
    for (Track track : tracks) {
      statuses.put(track.getId(), DownloadStatus.UNKNOWN);
    }
    String ids = Entities.COMMA_JOINER.join(ImmutableSet.copyOf(Iterables.transform(tracks, Entities.ENTITY_ID_FUNCTION)));
    String sql = String.format("SELECT %s, %s FROM %s WHERE %s IN (%s)",
            "Downloads.track", "Downloads.status", "Downloads", "Downloads.track", ids);
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        long trackId = cursor.getLong(0);
        int statusInt = cursor.getInt(1);
        statuses.put(trackId, DownloadStatus.fromDbValue(statusInt));
      }
    } finally {
      DbUtils.closeQuietly(cursor);
    }
    return statuses;
  }
  
  @Override
  public Map<Long, DownloadStatus> getContainerIdStatusMap(ImmutableList<TracksContainer> container) {
    // Works like getTrackIdStatusMap, keyed by container id. container_type is not part of the
    // filter, so containers of different types that share an id share one entry.
    Map<Long, DownloadStatus> statuses = Maps.newHashMap();
    for (TracksContainer theContainer : container) {
      statuses.put(theContainer.getId(), DownloadStatus.UNKNOWN);
    }
    String ids = Entities.COMMA_JOINER.join(ImmutableSet.copyOf(Iterables.transform(container, Entities.ENTITY_ID_FUNCTION)));
    String sql = String.format("SELECT %s, %s FROM %s WHERE %s IN (%s)",
            "ContainerDownloads.container", "ContainerDownloads.container_status", "ContainerDownloads",
            "ContainerDownloads.container", ids);
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    try {
      for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        long containerId = cursor.getLong(0);
        int statusInt = cursor.getInt(1);
        statuses.put(containerId, DownloadStatus.fromDbValue(statusInt));
      }
    } finally {
      DbUtils.closeQuietly(cursor);
    }
    return statuses;
  }

  private ImmutableList<DownloadStatus> getTrackStatuses(ImmutableList<Track> tracks)
          throws DbException {
    // Turns the id map back into a list in input order; a track listed twice gets its status
    // twice.
    Map<Long, DownloadStatus> statuses = getTrackIdStatusMap(tracks);
    List<DownloadStatus> statusList = new ArrayList<DownloadStatus>(tracks.size());
    for (Track track : tracks) {
      DownloadStatus status = statuses.get(track.getId());
      statusList.add(status);
    }
    return ImmutableList.copyOf(statusList);
  }
  
  @Override
  public boolean hasOfflineTracksFor(Album album) {
    // True as soon as one album track has a row in exactly DOWNLOADED; CACHED and TEMP_DOWNLOADED
    // do not count. If tracks 1, 2 and 3 are in the album and only track 2 is DOWNLOADED, the
    // LIMIT 1 query finds that row and returns true.
    try {
      ImmutableList<Track> tracksInAlbum = tracksDb.getContainerTracks(album);
      String trackIds = Entities.COMMA_JOINER.join(Iterables.transform(tracksInAlbum, Entities.ENTITY_ID_FUNCTION));
      String sql = String.format("SELECT * FROM %s WHERE %s IN (%s) AND %s=%d LIMIT 1",
              "Downloads", "Downloads.track", trackIds,
              "Downloads.status", DownloadStatus.DOWNLOADED.dbValue);
      Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
      try {
      return cursor.moveToFirst();
      } finally {
      DbUtils.closeQuietly(cursor);
      }
    } catch (DbException e) {
      e.printStackTrace();
      // When the album's tracks cannot be read, the answer is true rather than false.
      return true;
    }
  }

}
