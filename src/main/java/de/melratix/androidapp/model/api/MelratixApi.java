/*
 * Declares the client-side contract for a music service backend: login, bulk lookup of albums,
 * artists and tracks by id, favorites, artist and chart listings, playlists, play and download
 * reporting, device and trial checks, settings, and friend and fan features. Collection results
 * are Guava immutable types. Several calls, such as the favorite and play-history lookups, return
 * only Long ids, which the bulk calls accept to fetch full objects. Most methods declare
 * ApiException, so callers must handle it; validateEmail and the personal settings calls do not.
 */
package de.melratix.androidapp.model.api;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import de.melratix.androidapp.model.domain.CacheServers;
import de.melratix.androidapp.model.domain.CompleteTeaser;
import de.melratix.androidapp.model.domain.CountrySettings;
import de.melratix.androidapp.model.domain.CurrentSession;
import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.model.domain.GroupedSearchResult;
import de.melratix.androidapp.model.domain.PersonalSettings;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.SearchResult;
import de.melratix.androidapp.model.domain.TrackPlaying;
import de.melratix.androidapp.model.domain.User;

import domain.exceptions.ApiException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Fan;
import domain.models.Favoriteable;
import domain.models.Notification;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public interface MelratixApi {
	/**
	 * Two-valued status that callers pass to retrievePendingNotification.
	 */
	public enum ZaAppStatus {
		INSTALLED,
		NOT_INSTALLED
	}

	/**
	 * Logs in with a username and password; the overload below logs in with a Facebook Session and
	 * GraphUser instead, and both yield a User.
	 */
	User login(String username, String password) throws ApiException;

	User getUser(User user) throws ApiException;

	User login(Session session, GraphUser graphUser) throws ApiException;

	/**
	 * Unlike checkEmailAddress, declares no checked exception and answers with a plain boolean.
	 */
	boolean validateEmail(String emailAddress);

	// Bulk calls
	ImmutableList<Album> getAlbumsById(ImmutableList<Long> albumIds) throws ApiException;

	ImmutableList<Artist> getArtistsById(ImmutableList<Long> artistIds) throws ApiException;

	ImmutableList<Track> getTracksById(ImmutableList<Long> trackIds) throws ApiException;

	/**
	 * Variants of getTracksById; the quality is passed as a free-form String.
	 */
	ImmutableList<Track> getTracksByIdToBeDownloaded(ImmutableList<Long> trackIds) throws ApiException;

	ImmutableList<Track> getTracksByIdWithQuality(ImmutableList<Long> trackIds,String quality) throws ApiException;

	/**
	 * Accepts any Collection of ids, not only the ImmutableList taken by the other bulk calls.
	 */
	ImmutableList<TrackToken> getTrackTokens(Collection<Long> trackIds) throws ApiException;

	// Favorites
	ImmutableList<Long> getUserFavArtists(String userName) throws ApiException;

	ImmutableList<Long> getUserFavAlbums(String userName) throws ApiException;

	ImmutableList<Long> getUserFavTracks(String userName) throws ApiException;

	/**
	 * Returns ids only, like the per-user favorite lookups above, so full objects need a bulk
	 * call.
	 */
	ImmutableList<Long> getFavoriteEntities(Entity entityType) throws ApiException;

	/**
	 * Takes any Favoriteable and the wanted state, and reports the outcome as a boolean.
	 */
	boolean setFavorited(Favoriteable fav, boolean favorited) throws ApiException;

	// Artist
	ImmutableList<Album> getArtistAlbums(long artistId) throws ApiException;

	ImmutableList<Fan> getArtistFans(long artistId) throws ApiException;

	/**
	 * Takes a whole Artist object rather than the long id used by the neighbouring artist calls.
	 */
	ImmutableList<Track> getArtistTracks(Artist artistId) throws ApiException;

	// Radios
	ImmutableList<Track> getArtistCharts(long artistId) throws ApiException;

	ImmutableList<Artist> getSimilarArtist(long artistId) throws ApiException;

	// Search
	SearchResult search(Entity entity, String query, int page) throws ApiException;

	// Charts
	ImmutableList<Track> getMyCharts() throws ApiException;

	ImmutableList<Track> getUserCharts(String user) throws ApiException;

	ImmutableList<String> getChartNames() throws ApiException;

	ImmutableList<Track> getChartTracks(String name) throws ApiException;

	/**
	 * Returns the new playlist's id as a long.
	 */
	long createPlaylist(String name, ImmutableList<Track> tracks) throws ApiException;

	void removePlaylists(ImmutableCollection<Playlist> playlists) throws ApiException;

	ImmutableList<Playlist> getMyPlaylists(DateTime dateTime) throws ApiException;

	/**
	 * The result maps each Entity kind to a list of some EntityObject subtype, so callers must
	 * cast the list by its key.
	 */
	ImmutableMap<Entity, ImmutableList<? extends EntityObject>> getMyPlaylistDetails(long playlistId)
			throws ApiException;

	void updatePlaylistTracks(Playlist playlist, ImmutableList<Track> playlistTracks) throws ApiException;

	// Play History
	void trackPlaying(long trackId, boolean isPrivateSessionOn, Long playlistId, String currentQuality)
			throws ApiException;

	void chartPlaying(long trackId) throws ApiException;

	/**
	 * Batch overload of trackPlaying that takes a list of TrackPlaying records.
	 */
	void trackPlaying(List<TrackPlaying> list) throws ApiException;

	void cancelTrackPlaying(long trackId) throws ApiException;

	void trackDownload(Track track, TracksContainer container) throws ApiException;

	CurrentSession getCurrentSession() throws ApiException;

	CurrentSession claimCurrentSession() throws ApiException;

	ImmutableList<CompleteTeaser> getActiveTeaserSet() throws ApiException;

	boolean requestPassword(String emailAddress) throws ApiException;

	/**
	 * This and the next three device calls return a boxed Boolean, which can hold null, unlike the
	 * primitive boolean results elsewhere.
	 */
	Boolean getOfflineDevices() throws ApiException;

	Boolean getDeviceResetCount() throws ApiException;

	Boolean resetOfflineDevices() throws ApiException;

	Boolean checkDevice(String numDevice, String macAddress) throws ApiException;

	Notification retrievePendingNotification(ZaAppStatus status) throws ApiException;

	boolean canGetTrial() throws ApiException;

	boolean canTryForFree() throws ApiException;

	CacheServers getCacheServers() throws ApiException;

	ImmutableList<Long> getMyPlaylistIds() throws ApiException;

	void updatePlaylistIds(ImmutableList<Long> playlistsIds) throws ApiException;

	ImmutableList<Long> getPlayHistory() throws ApiException;

	ImmutableList<Genre> getGenres(Locale myLocale) throws ApiException;

	// Personal Settings
	CountrySettings getCountrySettings() throws ApiException;

	/**
	 * This and the two following settings calls declare no ApiException.
	 */
	PersonalSettings getPersonalSettings();

	void updatePersonalSettings(Multimap<String, String> params);

	Boolean updatePassword(Multimap<String, String> params);

	void RegisterForPushNotifications(String token, String appID) throws ApiException;

	ImmutableList<Fan> getMessageBoardActions() throws ApiException;

	ImmutableList<Fan> getFriends() throws ApiException;

	ImmutableList<Fan> getFriendsFriends(String user) throws ApiException;

	ImmutableList<Fan> searchFriends(String user) throws ApiException;

	ImmutableList<Fan> getFan(String user) throws ApiException;

	GroupedSearchResult getTaggedEntities(String tag) throws ApiException;

	ImmutableList<Artist> getTaggedArtists(String tag) throws ApiException;

	ImmutableList<String> getProfileSummary(String username) throws ApiException;

	ImmutableList<Long> getOtherLastPlaying(String user) throws ApiException;

	ImmutableList<Long> getUserPlayHistory(String user) throws ApiException;

	/**
	 * Paged by an int page number, like search.
	 */
	ImmutableList<Playlist> getUserPlaylists(String username, int page) throws ApiException;

	ImmutableList<Playlist> getUserPlaylistsFilterById(String username, String id) throws ApiException;

	ImmutableList<Track> getContainerTracks(TracksContainer container) throws ApiException;

	ImmutableList<Fan> getFriendRequests() throws ApiException;

	void AcceptFriendRequest(String userName) throws ApiException;

	void Reject_Withdraw_FriendRequest(String userName) throws ApiException;

	void removeFriend(String userName) throws ApiException;

	void inviteFriend(String userName) throws ApiException;

	String checkEmailAddress(String email) throws ApiException;
}
