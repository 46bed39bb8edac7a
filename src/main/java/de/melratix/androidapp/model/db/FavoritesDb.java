package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.melratix.androidapp.model.domain.User;

import domain.models.Album;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Favoriteable;
import domain.models.Track;

/**
 * This database is mainly used to store the users favorite artists, albums and tracks locally.
 */
public interface FavoritesDb {

    /**
     * Sets the given item to favorised/unfavorised. The item's entity type must match the item
     * type.<br>
     */
    public void setFavorited(User user, Favoriteable object, boolean favorited) throws DbException;

    /**
     * Returns whether the given item is favorited
     */
    public boolean isFavorited(User user, Favoriteable object) throws DbException;

    /**
     * The getters return the favourites stored locally for this user, with one list per entity
     * type.
     */
    public ImmutableList<Artist> getArtists(User user) throws DbException;

    public ImmutableList<Track> getTracks(User user) throws DbException;
    
    public ImmutableList<Album> getAlbums(User user) throws DbException;

    /**
     * Marks the stored favourite state of this item as clean for the given user.
     */
    public void markClean(User user, Favoriteable object) throws DbException;

    /**
     * Returns the set of favorite entries matching the types of all given items and their IDs.
     */
    public ImmutableSet<FavoriteEntry> getFavoriteEntries(User user, ImmutableList<? extends EntityObject> objects) throws DbException;

    /**
     * The store methods write the given entities as this user's favourites, with one method per
     * entity type.
     */
    public void storeArtists(User user, ImmutableList<Artist> artists) throws DbException;

    public void storeTracks(User user, ImmutableList<Track> tracks) throws DbException;

    public void storeAlbums(User user, ImmutableList<Album> byPage) throws DbException;
}
