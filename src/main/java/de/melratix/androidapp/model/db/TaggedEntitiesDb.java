package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.model.domain.Playlist;

import domain.models.Album;
import domain.models.Artist;

import java.util.Locale;

/**
 * Local cache keyed by locale or tag. Each setter replaces all earlier entries for its key instead
 * of merging, so an empty list leaves that key with nothing stored. The tag getters return an
 * empty list for unknown tags rather than null.
 */
public interface TaggedEntitiesDb {

    /**
     * Returns all genre tags for the given locale which are on file
     * @throws DbException
     */
    public ImmutableList<Genre> getGenreTags(Locale locale) throws DbException;

    /**
     * Sets all genre tags for the given locale.<br>
     * <br>
     * Any previously stored fully qualified tags for this locale will be replaced.
     * @throws DbException
     */
    public void setGenreTags(Locale locale, ImmutableList<Genre> tags) throws DbException;

    /**
     * Returns all albums tagged with the given tag or an empty list, if none is known.
     */
    public ImmutableList<Album> getTaggedAlbums(String tag) throws DbException;

    /**
     * Sets all albums tagged with the given tag. Previous entries for the tag will be removed.
     * @throws DbException
     */
    public void setTaggedAlbums(String tag, ImmutableList<Album> items) throws DbException;

    /**
     * Returns all artists tagged with the given tag or an empty list, if none is known.
     */
    public ImmutableList<Artist> getTaggedArtists(String tag) throws DbException;

    /**
     * Sets all artists tagged with the given tag. Previous entries for the tag will be removed.
     * @throws DbException
     */
    public void setTaggedArtists(String tag, ImmutableList<Artist> items) throws DbException;

    /**
     * Returns all playlists tagged with the given tag or an empty list, if none is known.
     */
    public ImmutableList<Playlist> getTaggedPlaylists(String tag) throws DbException;

    /**
     * Sets all playlists tagged with the given tag. Previous entries for the tag will be removed.
     * @throws DbException
     */
    public void setTaggedPlaylists(String tag, ImmutableList<Playlist> items) throws DbException;

}
