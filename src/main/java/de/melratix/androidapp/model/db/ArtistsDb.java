package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;

import domain.models.Artist;

/**
 * Local store of artist data. ID lookups return the found artists and the missing IDs separately.
 */
public interface ArtistsDb {

    /**
     * Returns all artists on file with the given IDs. Might be inconsistent with what is available
     * on the server
     * @throws DbException
     */
    public PartialResult<Artist> getArtistsById(ImmutableList<Long> ids) throws DbException;

}
