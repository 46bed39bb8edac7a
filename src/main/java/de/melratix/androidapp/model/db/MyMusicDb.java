package de.melratix.androidapp.model.db;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;

import domain.models.Track;

/**
 * Per-user store of playlists. Re-adding a regular playlist merges its contents, while temporary
 * playlists are kept in a separate section. Dirty flags record which playlists changed on the
 * server during the last updatePlaylists call. A playlist missing from the db reads as not dirty.
 * removePlaylist requires a playlist that is valid for the active account.
 */
public interface MyMusicDb {

    /**
     * Adds the given playlist to the user's list of playlists.<br>
     * <br>
     * If the playlist was already added, the contents of the playlists are merged.
     */
    public void addOrUpdatePlaylist(User user, Playlist playlist, ImmutableList<Track> tracks) throws DbException;

    /**
     * Stores the given playlist in the temporary playlists section
     */
    public void addOrUpdateTempPlaylist(User user, Playlist playlist, ImmutableList<Track> tracks) throws DbException;

    /**
     * Returns if the user has a playlist with the given ID already added.
     */
    public boolean hasPlaylistId(User user, long playlistId) throws DbException;

    /**
     * Returns a list of all playlists which are stored for the given account
     */
    public ImmutableList<Playlist> getPlaylists(User user) throws DbException;

    /**
     * Updates the list of playlists in the db to match the given user's list of playlists.
     */
    public void updatePlaylists(User user, ImmutableList<Playlist> playlists, ImmutableList<Long> ids) throws DbException;

    /**
     * Marks the given playlist as clean or dirty based on whether it was changed on the server.
     */
    public void markPlaylistDirty(Playlist playlist, boolean dirty) throws DbException;

    /**
     * Returns whether the playlist was updated on the server during the last call to
     * {@link #updatePlaylists(User, ImmutableList, ImmutableList)}.<br>
     * <br>
     * Returns false if the playlist was not listed in the db.
     */
    public boolean isPlaylistDirty(Playlist playlist) throws DbException;

    /**
     * Removes the given playlist from the DB. The playlist must be currently valid for the
     * currently active account.
     */
    public boolean removePlaylist(User user, Playlist playlist) throws DbException;

    /**
     * Removes the given playlist from the DB, if it is in ContainerTemporary state.
     */
    public boolean removeContainerPlaylist(Playlist playlist) throws DbException;

}
