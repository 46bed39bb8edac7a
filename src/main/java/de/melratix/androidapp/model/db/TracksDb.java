package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;

import domain.models.Artist;
import domain.models.Track;
import domain.models.TracksContainer;

/**
 * Local cache of track metadata and container membership. Contents may lag the server. A single
 * lookup returns null when the ID is unknown, and an ID list lookup reports misses in
 * PartialResult.notFoundIds rather than failing.
 */
public interface TracksDb {
    
    /**
     * Returns all the tracks for the given container that are listed in the DB
     * @throws DbException
     */
    public ImmutableList<Track> getContainerTracks(TracksContainer container) throws DbException;
    
    /**
     * Stores the given tracks in this container.
     * @throws DbException
     */
    public void storeContainerTracks(TracksContainer container, ImmutableList<Track> tracks) throws DbException;
    
    /**
     * Returns all the tracks of the given artist that are currently on file in the database.
     * @throws DbException
     */
    public ImmutableList<Track> getArtistTracks(Artist artist) throws DbException;
    
    /**
     * Returns all the tracks whose IDs are currently on file in the database. Might be inconsistent
     * with the server.
     * @throws DbException
     */
    public PartialResult<Track> getTracksById(ImmutableList<Long> ids) throws DbException;
    
    /**
     * Stores the given tracks with the given metadata.
     * @throws DbException 
     */
    public void storeTracks(ImmutableList<Track> tracks) throws DbException;
    
    /**
     * Returns the single track with the given ID from the database, or null if none is known under
     * that ID.
     */
    public Track getTrack(long trackId) throws DbException;
    
    /**
     * Returns the entities that contain the given track
     */
    public ImmutableList<TracksContainer> getTracksContainers(Track track) throws DbException;
    
}
