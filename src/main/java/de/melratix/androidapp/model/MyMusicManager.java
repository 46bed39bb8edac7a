/*
 * Contract for the user's music library: tracks, artists, albums, favorites and playlists as
 * immutable lists. It also holds the update intervals, triggers refreshes when data is
 * periodic-due or stale, and runs TwoStageOperations.
 */
package de.melratix.androidapp.model;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.exceptions.MyMusicException;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Track;
import domain.models.TracksContainer;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public interface MyMusicManager {

	/**
	 * The only getter that throws the checked MyMusicException. forceSync lets a caller demand a
	 * sync for this container.
	 */
	public ImmutableList<Track> getTracks(TracksContainer container, boolean forceSync) throws MyMusicException;

	public ImmutableList<Track> getTracks();

	public ImmutableList<Artist> getArtists();

	public ImmutableList<Album> getAlbums();

	public ImmutableList<Album> getAllAlbums();

	public ImmutableList<Album> getAllFavAlbums();

	public ImmutableList<Track> getFavTracks();

	public ImmutableList<Playlist> getPlaylists();

	public boolean isMyPlaylist(Playlist playlist);

	public void setUpdateIntervals(Seconds playlistInterval, Seconds favoritesInterval);

	public void startUpdateIfPeriodicUpdateNeeded();

	/**
	 * Takes both times as arguments, so the staleness decision depends only on what the caller
	 * passes.
	 */
	public void startUpdateIfStale(DateTime now, DateTime lastChange);

	/**
	 * A TwoStageOperation's prepare wraps any non-MyMusicException failure in MyMusicException.
	 * Its run reports to the callback instead of throwing.
	 */
	public void executeOperation(TwoStageOperation operation) throws MyMusicException;

}
