package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;

import domain.models.Album;
import domain.models.Artist;

/**
 * Local cache of album data. Reads may lag the server, and ID lookups report missing IDs
 * separately through PartialResult.
 */
public interface AlbumsDb {

    /**
     * Returns all albums on file with the given IDs
     * @throws DbException
     */
    public PartialResult<Album> getAlbumsById(ImmutableList<Long> ids) throws DbException;

    /**
     * Returns all the albums for the given artist that are on file in the database. Albums might be
     * inconsistent with what is available on the server.
     * @throws DbException
     */
    public ImmutableList<Album> getArtistAlbums(Artist artist) throws DbException;

    /**
     * Stores the given albums for the given artist.
     * @throws DbException
     */
    public void setArtistAlbums(Artist artist, ImmutableList<Album> albums) throws DbException;
}
