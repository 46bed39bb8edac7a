package de.melratix.androidapp.model.db;

import domain.models.TrackToken;

import java.util.Collection;
import java.util.List;

/**
 * Tokens are keyed by track ID. getTokens returns one entry per requested ID, in request order,
 * with null for unknown IDs. For example, three IDs give three entries.
 */
public interface TrackTokenDb {

    /**
     * @return the token for the given track ID, or null if no token is known
     */
    public TrackToken getToken(long trackId) throws DbException;

    /**
     * Saves the given tokens to the database. Entries for existing token IDs will be replaced.
     */
    public void storeTokens(Collection<TrackToken> tokens) throws DbException;

    /**
     * Removes the given tokens from the database.
     */
    public void removeTokens(Collection<TrackToken> tokens) throws DbException;

    /**
     * Returns all the tokens for the requested track IDs. Missing tokens will be listed as null.
     * The order of the list will match the order of the given trackIds.
     */
    public List<TrackToken> getTokens(long... trackIds) throws DbException;

}
