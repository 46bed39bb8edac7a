/*
 * Turns the app's API operations into HTTP requests against a REST backend and parses each reply
 * with a parser made for that endpoint. Most public methods build a path and a Multimap of
 * parameters and pass them to the deprecated private apiRequest. That helper converts them to
 * transport Parameters and either routes them through privilegedApiRequest, which appends the
 * current access token, or sends them without a token. Both routes end in apiRequest(endpoint,
 * ...), which prefixes the base URL, adds a User-Agent header and a cdn flag, parses the body as
 * plain text or JSON, and saves any track tokens the parser collected. Failures along this chain
 * come back as null, which callers turn into an ApiException or false, or pass on unchanged;
 * stream and download quality are read from the injected SharedPreferences.
 */
package de.melratix.androidapp.model.api.impl;

import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TrackTokenDb;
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

import domain.api.RetrievePendingNotification;
import domain.api.MelratixApiCalls;
import domain.api.MelratixApiContext;
import domain.api.TracksById;
import domain.exceptions.ApiException;
import domain.exceptions.ParserException;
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
import domain.parsers.ApiParser;
import domain.parsers.BasicTrackListParser;
import domain.parsers.SimpleParser;
import domain.util.Entities;
import domain.util.TimeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

import transport.HttpTransport;
import transport.HttpTransport.Headers;
import transport.HttpTransport.Parameters;
import transport.HttpTransport.RequestMethod;
import transport.HttpTransport.Response;
import transport.MapBasedParameters;

import util.IO;

/**
 * Serves both the app-facing MelratixApi calls and the generic MelratixApiCalls request methods.
 * The latter are used by the TracksById contexts below and by RetrievePendingNotification, which
 * receives this instance. All collaborators are field-injected, so an instance is usable only
 * after injection has run.
 */
public class DefaultMelratixApi implements MelratixApi, MelratixApiCalls {
	
	/**
	 * Substituted by getGenres when the caller's language is not in SUPPORTED_LANGUAGES.
	 */
	public static final Locale FALLBACK_LOCALE = Locale.ENGLISH;

	/**
	 * Holds bare language codes compared with Locale.getLanguage(), so only the language counts: a
	 * German locale with any country still matches, while a French one falls back to English.
	 */
	private static final ImmutableList<String> SUPPORTED_LANGUAGES = ImmutableList.of(
			Locale.ENGLISH.getLanguage(),
			Locale.GERMAN.getLanguage()
	);

	/**
	 * Base URL joined to the path of nearly every request. It is read through the Provider on each
	 * call, so a changed endpoint applies from the next request on.
	 */
	@Inject
	@Named("Endpoint")
	Provider<String> endpoint;
	
	/**
	 * Second base URL, used only for the Facebook connect step in login(Session, GraphUser).
	 */
	@Inject
	@Named("ApiEndpoint")
	Provider<String> apiEndpoint;
	
	/**
	 * Handed to the parsers that build tracks, playlists, teasers and search results.
	 */
	@Inject
	TimeProvider timeProvider;
	@Inject
	AuthenticationManager authenticationManager;
	/**
	 * Sent as device_or_application on login, session, playing, download, teaser and cache-server
	 * requests, and used inside each submitted playing's uuid.
	 */
	@Deprecated	@Inject	@Named("DeviceOrApplication") String deviceOrApplication;
	/**
	 * Formats the updatedSince date in getMyPlaylists and is handed to the login, session and
	 * settings parsers.
	 */
	@Inject	DateTimeFormatter dateTimeFormatter;
	/**
	 * Source of the "high_track_stream" and "high_track_download" flags that pick "high" or "low"
	 * quality.
	 */
	@Deprecated	@Inject	SharedPreferences sharedPreferences;
	@Inject	HttpTransport httpTransport;
	/**
	 * Receives the track tokens that any parser reports after a successful parse; see storeTokens.
	 */
	@Deprecated @Inject TrackTokenDb tokenDb;
	/**
	 * One shared factory creates a fresh JsonParser for each non-simple response.
	 */
	private final JsonFactory factory = new JsonFactory();
	/**
	 * Appended to the User-Agent header and sent as device_or_application_version on login,
	 * session and push registration.
	 */
	@Deprecated	@Inject	@Named("Version") String appVersion;
	/**
	 * Log tag for request URLs, status lines and swallowed parse or I/O failures.
	 */
	public static String TAG = "DefaultMelratixApi";
	
	@Override
	public ImmutableList<Artist> getTaggedArtists(String tagFilter) throws ApiException{
		
		// Fixed query of 18 artists without tracks for the given tag filter; a failed request
		// yields null, which is returned to the caller as is.
		String url = "/api/recommendations/filter_by_tags/artists.json";
		
		// ImmutableMultimap.of takes alternating key and value arguments, so this is three pairs:
		// include_tracks, tags and per_page.
		Multimap<String, String> params = ImmutableMultimap.of("include_tracks", "false",
				"tags",		tagFilter,
				"per_page", "18"
		); 
		
		ImmutableList<Artist> taggedArtists = apiRequest(new TaggedArtistListParser(),
				RequestMethod.GET, url, params, true);
		
		return taggedArtists;
	}
	
	@Override
	public Boolean checkDevice(String device_id, String device_name) throws ApiException{
		
		String url = "/api/register_offline_device.json";
		
		Multimap<String, String> params = ArrayListMultimap.create(3, 1);
		
		// The token is added to the parameters here and the request is also sent through the
		// authenticated path.
		params.put("access_token", authenticationManager.getAccessToken());
		params.put("device_identifier", device_id);
		params.put("device_name", device_name);
		
		Boolean deviceRegistered = apiRequest(new DeviceParser(),
				RequestMethod.GET, url, params, true);
		
		return deviceRegistered;
	}
	
	@Override
	public Boolean getOfflineDevices() throws ApiException{
		
		String url = "/api/devices/offline.json";
		
		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
		
		params.put("access_token", authenticationManager.getAccessToken());
		
		Boolean number = apiRequest(new OfflineDeviceParser(),
				RequestMethod.GET, url, params, true);
		
		return number;
	}
	
	@Override
	public Boolean resetOfflineDevices() throws ApiException{
		
		String url = "/api/devices/reset.json";
		
		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
		
		params.put("access_token", authenticationManager.getAccessToken());		
		
		Boolean reset = apiRequest(new SuccessParser(),
				RequestMethod.PUT, url, params, true);
		
		return reset;
	}
	
	@Override
	public Boolean getDeviceResetCount() throws ApiException{
		
		String url = "/api/devices/reset_count.json";
		
		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
		
		params.put("access_token", authenticationManager.getAccessToken());		
		
		Boolean reset = apiRequest(new ResetCountParser(),
				RequestMethod.GET, url, params, true);
		
		return reset;
	}
	
	@Override
	public GroupedSearchResult getTaggedEntities(String tagFilter) throws ApiException{
		
		String url = "/api/recommendations/filter_by_tags/combined.json";
		
		Multimap<String, String> params = ImmutableMultimap.of( "include_tracks", "false",
				"tags", 	tagFilter,
				"per_page", "18"
		);
		
		GroupedSearchResult taggedEntities = apiRequest(new TaggedEntitiesParser(timeProvider),
				RequestMethod.GET, url, params, true);
		
		return taggedEntities;
	}
	
	@Override
	public User login(String email, String password) throws ApiException {
		String url = "/api/get_single_access_token.json";
		
		// Sized for the four keys put below.
		Multimap<String, String> params = ArrayListMultimap.create(4, 1);
		
		params.put("user_session[email]",	email);
		params.put("user_session[password]",	password);
		
		// device or  application and app version
		params.put("device_or_application", deviceOrApplication);
		params.put("device_or_application_version", appVersion);
		
		User userWithToken = null;
		try{
			userWithToken = apiRequest(new LoginParser(dateTimeFormatter),
				RequestMethod.POST, url, params, false);
		}
		catch(Exception e){
		}
		
		return userWithToken;
	}
	
	@Override
	public PersonalSettings getPersonalSettings(){
		
		String url = "/api/user_settings/personal.json";
		
		Multimap<String, String> params = ImmutableMultimap.of(
				"access_token", authenticationManager.getAccessToken()
		);
		
		PersonalSettings result = null;
		try {
			result = apiRequest(new PersonalSettingsParser(dateTimeFormatter),
					RequestMethod.GET, url, params, false);
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	@Override
	public void updatePersonalSettings(Multimap<String, String> params){
		
		String url = "/api/user_settings/update_personal.json";
		
		Multimap<String, String> paramsCopy = ImmutableMultimap.copyOf(params);
		
		try {
			apiRequest(new SuccessParser(),
					RequestMethod.POST, url, paramsCopy, true);
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public Boolean updatePassword(Multimap<String, String> params){
		
		String url = "/api/user_settings/change_password.json";
		
		Multimap<String, String> paramsCopy = ImmutableMultimap.copyOf(params);	
		
		Boolean toReturn = false;
		try{
			toReturn = apiRequest(new SuccessParser(),
					RequestMethod.POST, url, paramsCopy, true);
		}catch(Exception e){
		}
		
		return toReturn;
	}
	
	@Override
	public boolean validateEmail(String email) {
		
		// Starts true, and only a parsed false from the server makes the address invalid. A failed
		// request or any exception, including unboxing a null result in the if below, is logged
		// and keeps true.
		Boolean isvalid = true;
		try {
			String url = "/api/users/validate.json";
			
			Multimap<String, String> params = ImmutableMultimap.of(
					"email", 		email
			);
			
			Boolean result = apiRequest(new ValidParser(),
					RequestMethod.GET, url, params, false
			);
			
			if(result){
				isvalid = true;
			}
			else{
				isvalid = false;
			}
		} catch (Exception e) {
			Log.i("Exception on validate Email Address", ""+e);
			
		}
		
		return isvalid;
	}
	
	@Override
	public boolean requestPassword(String email) throws ApiException {
		// Assigned on every path: true on success, false in the catch.
		Boolean success;
		try {
			String url = "/api/password_resets.json";
			
			Multimap<String, String> params = ImmutableMultimap.of(
					"password_reset[email]", 	email
			); 
			Boolean result = apiRequest(new SuccessParser(),
					RequestMethod.POST, url, params, false
			);
			if(result){
				success = true;
			}
			else{
				// This throw is caught a few lines below, so a non-success answer ends as a false
				// return rather than an exception; a null result fails at unboxing and ends the
				// same way.
				throw new ApiException("API returned non-success", true);
			}
		} catch (Exception e) {
			Log.i("Exception on REQUEST PASSWORD", ""+e);
			success = false;
		}
		return success;
	}
	
	@Override
	// facebook
	public User login(Session fbSession, GraphUser fbUser) throws ApiException{
		// get melratix access token
		String url;
		Parameters params;
		
		String melratixToken;		
		
			// Has no leading slash and is joined to apiEndpoint with plain string formatting, so
			// that base must supply the separating slash.
			url = "facebook/connect.json";
			
			Multimap<String, String> fbRegisterParams = ArrayListMultimap.create();
			fbRegisterParams.put("facebook_uid", 		fbUser.getId());
			fbRegisterParams.put("facebook_auth_token",	fbSession.getAccessToken());
			fbRegisterParams.put("firstname", 			fbUser.getFirstName());
			fbRegisterParams.put("lastname", 			fbUser.getLastName());
			// Permissions are joined with commas: permissions [email, user_likes] become
			// "email,user_likes".
			fbRegisterParams.put("Permissions", 		Joiner.on(",").join(fbSession.getPermissions()));
			fbRegisterParams.put("username", 			fbUser.getUsername());
			// The locale is sent as "en" whatever the device language is.
			fbRegisterParams.put("locale", 				"en");
		// The e-mail key is added only when the Graph user carries an email property.
		if(fbUser.getProperty("email") != null){
			fbRegisterParams.put("email",				(String) fbUser.getProperty("email"));
		}
			params = httpTransport.createParameters(fbRegisterParams);
			// Sent without the access-token path because no backend token exists yet. A failure
			// yields a null token, which is then placed into the next request as is.
			melratixToken = apiRequest(apiEndpoint.get(), new TokenParser(), RequestMethod.POST, url, params);
		
		
		// Same session lookup as getUser, now with the freshly obtained token.
		url = "/api/get_device_or_application_session.json";
		
		Multimap<String, String> getUserParams = ArrayListMultimap.create();
		getUserParams.put("access_token", melratixToken);		
		getUserParams.put("device_or_application", deviceOrApplication);
		getUserParams.put("device_or_application_version", appVersion);
		params = httpTransport.createParameters(getUserParams);
		
		// The four-argument overload sends without adding access_token; the token is already among
		// the parameters.
		User userWithToken = apiRequest(new LoginParser(dateTimeFormatter), RequestMethod.GET, url, params);
		
		return userWithToken;
	}
	
	@Override
	public User getUser(User user) throws ApiException {		

			String url;
			Parameters params;
			
			url = "/api/get_device_or_application_session.json";
			
			Multimap<String, String> getUserParams = ArrayListMultimap.create();
			getUserParams.put("access_token", user.getToken());		
			getUserParams.put("device_or_application", deviceOrApplication);
			getUserParams.put("device_or_application_version", appVersion);
			params = httpTransport.createParameters(getUserParams);
			
			user = apiRequest(new LoginParser(dateTimeFormatter), RequestMethod.GET, url, params);
		
		return user;
	}
	
	@Override
	public ImmutableList<Track> getContainerTracks(TracksContainer container) throws ApiException {
		ApiParser<ImmutableList<Track>> parser;
		// The parser is chosen by container type, and any other type fails before a request is
		// made.
		switch (container.getContainerType()) {
		case Playlist:
			parser = new PlaylistTracksParser(timeProvider);
			break;
		case Album:
			parser = new AlbumTracksParser(timeProvider);
			break;
		default:
			throw new IllegalArgumentException("Unknown container type");
		}
		// The path holds the type's urlComponent and the numeric id; for an album with id 42 it
		// reads "/api/" + urlComponent + "/42.json".
		String url = String.format("/api/%s/%d.json", 	container.getContainerType().urlComponent,	container.getId());
		Multimap<String, String> params = ImmutableMultimap.of("quality", getStreamQuality());

		return apiRequest(parser, RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<TrackToken> getTrackTokens(Collection<Long> ids) throws ApiException {
		// An empty id collection returns an empty list without contacting the server.
		if (ids.isEmpty()) {
			return ImmutableList.of();
		} else {
			String url = "/api/tracks/tokens_for_track_ids.json";
			// The ids go out as one joined string through Entities.COMMA_JOINER.
			String trackIds = Entities.COMMA_JOINER.join(ids);
			Multimap<String, String> params = ImmutableMultimap.of("ids", trackIds, "quality", getStreamQuality());

			return apiRequest(new TrackTokenListParser(timeProvider), RequestMethod.GET, url, params, true);
		}
	}

	@Override
	public void trackPlaying(long trackId, boolean isPrivateSessionOn, Long playlistId, String currentQuality) throws ApiException {
		String url = "/api/track_playings/play.json";

		Multimap<String, String> params = ArrayListMultimap.create(3, 1);
		params.put("track_id",		String.valueOf(trackId));
		// fb_scrobble is the inverse of the private-session flag: private session on sends
		// "false".
		params.put("fb_scrobble",	String.valueOf(!isPrivateSessionOn));
		params.put("quality",		currentQuality);
		// playlist_id is sent only when the playback came from a playlist.
		if (playlistId != null) {
			params.put("playlist_id", String.valueOf(playlistId));
		}

		Boolean result = apiRequest(new SuccessParser(), RequestMethod.POST, url, params, true);
		// Boolean.TRUE.equals treats both false and null (failed request) as failure, which
		// becomes an ApiException.
		if (!Boolean.TRUE.equals(result)) {
			throw new ApiException("API returned non-success", true);
		}
	}

	@Override
	public void cancelTrackPlaying(long trackId) throws ApiException {
		String url = "/api/track_playings/stop.json";

		Multimap<String, String> params = ImmutableMultimap.of("track_id", String.valueOf(trackId));

		Boolean result = apiRequest(new SuccessParser(), RequestMethod.POST, url, params, true);
		if (!Boolean.TRUE.equals(result)) {
			throw new ApiException("API returned non-success", true);
		}
	}
	
	@Override
	public void chartPlaying(long trackId) throws ApiException{
		String url = "/api/chart_playings.json";

		Multimap<String, String> params = ImmutableMultimap.of("chart_playing[track_id]", String.valueOf(trackId));

		Boolean result = apiRequest(new SuccessParser(), RequestMethod.POST, url, params, true);

		if (!Boolean.TRUE.equals(result)) {
			throw new ApiException("API returned non-success", true);
		}
	}
	
	
	
	@Override
	public CurrentSession claimCurrentSession() throws ApiException {
		
		String url = "/api/users/current.json";		

		Multimap<String, String> params = ArrayListMultimap.create(2, 1);
		// getLoggedInUser throws ApiException before any request when nobody is logged in.
		params.put("device_or_application_session", getLoggedInUser().getDeviceSession());
		params.put("device_or_application", deviceOrApplication);

		CurrentSession current = apiRequest(new CurrentSessionParser(dateTimeFormatter),
				RequestMethod.PUT,	url, params, true);

		return current;
	}

	@Override
	public CurrentSession getCurrentSession() throws ApiException {
		
		String url = "/api/users/current.json";

		CurrentSession current = apiRequest(	new CurrentSessionParser(dateTimeFormatter),
				RequestMethod.GET,	url, null, true);

		return current;
	}

	@Override
	public void trackPlaying(List<TrackPlaying> plays) throws ApiException {
		// no playings to submit
		if (plays.isEmpty()) return;
			
		String url = "/api/playings.json";

		// Only a sizing hint for ArrayListMultimap: expected keys and values per key, not a limit.
		Multimap<String, String> params = ArrayListMultimap.create(plays.size() * 9, 1);

		// Each playing i gets seven indexed keys, playings[i][playable_id] through
		// playings[i][uuid]. With two playings the keys run playings[0][...] and playings[1][...],
		// and the uuid reads username/deviceOrApplication/date.
		for (int i = 0; i < plays.size(); i++) {
			final TrackPlaying playing = plays.get(i);

			params.put(	String.format("playings[%d][playable_id]", i),	
					String.valueOf(playing.getTrackId()));
			
			params.put(	String.format("playings[%d][duration]", i),
					String.valueOf(playing.getTimePlayed()));
			
			params.put(	String.format("playings[%d][play_type]", i),
					String.valueOf(playing.getPlayType().code));
			
			params.put(	String.format("playings[%d][date]", i),
					String.valueOf(playing.getDate()));
			
			// Every playing in the batch gets the current stream-quality preference, not the
			// quality it was recorded with.
			if(sharedPreferences.getBoolean("high_track_stream", false)){
				params.put(String.format("playings[%d][quality]", i),
								"high");
			}else{
				params.put(String.format("playings[%d][quality]", i),
								"low");
			}
			
			// The state is compared by its string form: "0" maps to stream, "1" to cache, and
			// anything else, including null, to offline.
			if(String.valueOf(playing.getState()).equals("0")){
				params.put(String.format("playings[%d][state]", i),
						"stream");
			}else if(String.valueOf(playing.getState()).equals("1")){
				params.put(String.format("playings[%d][state]", i),
						"cache");
			}else{
				params.put(String.format("playings[%d][state]", i),
						"offline");
			}
			
			// unique identifier of the playing
			params.put(String.format("playings[%d][uuid]", i),
					String.valueOf(
									authenticationManager.getUser().getUsername()+"/"+
									deviceOrApplication+"/"+playing.getDate()));
		}

		// These three keys are sent once for the whole batch, after the indexed ones.
		params.put("device_or_application", deviceOrApplication);
		
		params.put("state", "online");
		
		// Requires a logged-in user; otherwise ApiException is thrown before the POST.
		params.put("device_or_application_session", getLoggedInUser().getDeviceSession());

		Boolean result = apiRequest(new SuccessParser(),
				RequestMethod.POST, url, params, true);

		if (!Boolean.TRUE.equals(result)) {
			throw new ApiException("API returned non-success", true);
		}
	}

	@Override
	public void trackDownload(Track track, TracksContainer container) throws ApiException {
		String url = "/api/track_download.json";

		Multimap<String, String> params = ArrayListMultimap.create(4, 1);

		params.put("track_id", String.valueOf(track.getId()));
		params.put("device_or_application", deviceOrApplication);
		params.put("quality", track.getQuality());
		// A null container sends no source id. Playlists send playlist_id and albums send
		// album_id, and any other type throws before the request.
		if (container != null) {
			switch (container.getContainerType()) {
			case Playlist:
				params.put("playlist_id", String.valueOf(container.getId()));
				break;
			case Album:
				params.put("album_id", String.valueOf(container.getId()));
				break;
			default:
				throw new IllegalArgumentException("Unknown container type: " + container.getContainerType());
			}
		}

		Boolean result = apiRequest(new SuccessParser(), RequestMethod.POST, url, params, true);

		if (!Boolean.TRUE.equals(result)) {
			throw new ApiException("API returned non-success", true);
		}
	}

	@Override
	public ImmutableList<Playlist> getMyPlaylists(DateTime updatedSince) throws ApiException {
		String url = "/api/playlists.json";

		Multimap<String, String> params;
		// Without updatedSince every playlist is requested. Otherwise the date, formatted by the
		// injected formatter, asks only for those changed since then.
		if (updatedSince == null) {
			params = ImmutableMultimap.of("quality", getStreamQuality());
		} else {
			params = ImmutableMultimap.of(
					"date", dateTimeFormatter.print(updatedSince),
					"quality", getStreamQuality());
		}

		return apiRequest(new MyPlaylistsParser(timeProvider), RequestMethod.GET, url, params, true);
	}
	
	@Override
	public ImmutableList<Playlist> getUserPlaylists(String username, int pageNumber) throws ApiException {
		String url = "/api/users/" + username + "/playlists.json";

		Multimap<String, String> params = ArrayListMultimap.create(3, 1);
		
		params.put("access_token", 		authenticationManager.getAccessToken());
		params.put("page",				"" + pageNumber);
		params.put("per_page",			"" + 25);

		return apiRequest(	new MyPlaylistsParser(timeProvider),
										RequestMethod.GET, url, params, true);
	}
	
	@Override
	public ImmutableList<Playlist> getUserPlaylistsFilterById(String username, String playlistIds) throws ApiException {
		String url = "/api/users/" + username + "/playlists.json";
		

		Multimap<String, String> params = ArrayListMultimap.create(2, 1);
	       
	    params.put("access_token",      authenticationManager.getAccessToken());
	    params.put("ids",               playlistIds);

	    return apiRequest(    new MyPlaylistsParser(timeProvider),
	                                    RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<Long> getMyPlaylistIds() throws ApiException {
		String url = "/api/playlists/ids.json";

		Multimap<String, String> params = ImmutableMultimap.of("quality", getStreamQuality());

		return apiRequest(new PlaylistIdsParser(), RequestMethod.GET, url, params, true);
	}

	@Override
	public void updatePlaylistIds(ImmutableList<Long> playlistIds) throws ApiException {
		String url = "/api/playlists/reorder.json";

		Multimap<String, String> params = ArrayListMultimap.create(1, playlistIds.size());
		// The same key is repeated once per id, in list order: ids [5, 3] become playlists[]=5 and
		// playlists[]=3.
		params.putAll("playlists[]", Iterables.transform(playlistIds, Functions.toStringFunction()));

		Boolean result = apiRequest(new SuccessParser(), RequestMethod.POST, url, params, true);
		if (!Boolean.TRUE.equals(result)) {
			throw new ApiException("Not successful", true);
		}
	}

	@Override
	public ImmutableMap<Entity, ImmutableList<? extends EntityObject>> getMyPlaylistDetails(long playlistId) throws ApiException {
		String url = String.format("/api/playlists/%d.json", playlistId);

		Multimap<String, String> params = ImmutableMultimap.of("quality", getStreamQuality());

		return apiRequest(new MyPlaylistsDetailsParser(timeProvider), RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<Album> getArtistAlbums(long artistId) throws ApiException {
		String url = String.format("/api/artists/%d/albums.json", artistId);

		ArrayList<Album> result = new ArrayList<Album>();

		int page = 1;
		boolean hasAnotherPage;
		do {
			// page++ sends the current number and then advances it, so the first request asks for
			// page 1.
			Multimap<String, String> params = ImmutableMultimap.of("per_page", "25", "page", String.valueOf(page++));
			PagedResult<Album> nextPage = apiRequest(new ArtistAlbumsParser(), RequestMethod.GET, url, params, true);
			if (nextPage == null) {
				throw new ApiException("API returned non-success", true);
			}
			result.addAll(nextPage.currentPageResults);
			// The loop stops once the reported currentPage reaches totalPages: with totalPages 3
			// it requests pages 1, 2 and 3, and with 1 it makes a single request.
			hasAnotherPage = nextPage.currentPage < nextPage.totalPages;
		} while(hasAnotherPage);

		return ImmutableList.copyOf(result);
	}

	@Override
	public ImmutableList<Track> getArtistCharts(long artistId) throws ApiException {
		String url = String.format("/api/artists/%d/charts.json", artistId);

		return apiRequest(new ArtistChartParser(timeProvider), RequestMethod.GET, url, null, true);
	}

		/**
		 * Radio tracks seeded by an artist name, at the current stream quality.
		 */
		public ImmutableList<Track> getArtistRadioTracks(String name) throws ApiException {
			String url = String.format("/api/radios/tracks_for_artist.json");
	
		Multimap<String, String> params = ArrayListMultimap.create();
			  params.put("artist_name", name);
			  params.put("quality", getStreamQuality());
		
			return apiRequest(new ArtistRadioParser(timeProvider), RequestMethod.GET, url, params, true);
		}

		/**
		 * Radio tracks seeded by genres, at the current stream quality.
		 */
		public ImmutableList<Track> getGenreRadioTracks(ImmutableList<String> genres) throws ApiException {
			String url = String.format("/api/radios/tracks_for_genre.json");
	
		Multimap<String, String> params = ArrayListMultimap.create();
			Iterator<String> it = genres.iterator();
  		// Each genre becomes its own "genres" value under the same key, so two genres give
  		// genres=a and genres=b.
  		while (it.hasNext()) 
  		{
		      String FavGenre = it.next();
    		params.put("genres", FavGenre);
		}
			  params.put("quality", getStreamQuality());
		
			return apiRequest(new ArtistRadioParser(timeProvider), RequestMethod.GET, url, params, true);
		}
	
	/**
	 * Same radio URL as getArtistRadioTracks, but without quality and parsed into artists instead
	 * of tracks.
	 */
	public ImmutableList<Artist> getRadioArtist(String name) throws ApiException {
		String url = String.format("/api/radios/tracks_for_artist.json");

		Multimap<String, String> params = ImmutableMultimap.of("artist_name", name);

		return apiRequest(new BasicRadioArtistListParser(), RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<Artist> getSimilarArtist(long artistId) throws ApiException {
		String url = String.format("/api/artists/%d/similar_artists.json", artistId);

		return apiRequest(new BasicArtistListParser(), RequestMethod.GET, url, null, true);
	}
	
	@Override
	public ImmutableList<Fan> getArtistFans(long artistId) throws ApiException {
		String url = String.format("/api/artists/%d/fans.json", artistId);

		return apiRequest(new BareArtistFanListParser(), RequestMethod.GET, url, null, true);
	}
	
	@Override
	public	ImmutableList<Fan>	getFriends() throws ApiException {
		String url = String.format("/api/users/friends.json");
		
		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());

		return apiRequest(new BareFriendListParser(),
									RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Fan>	getFan(String username) throws ApiException {
		String url = String.format("/api/users/" + username + ".json");

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());

		return apiRequest(new BareFanParser(),
									RequestMethod.GET, url, params, true);
	}

	@Override
	public	ImmutableList<Fan>	searchFriends(String query) throws ApiException {
		String url = String.format("/api/search/users.json");

		Multimap<String, String> params = ArrayListMultimap.create(4, 1);

			params.put("access_token",		authenticationManager.getAccessToken());
			params.put("query",				query);
			params.put("per_page",			"25");
			params.put("page",				"1");
		
		return apiRequest(	new BareFriendSearchListParser(),
										RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Fan>	getFriendsFriends(String username) throws ApiException {
		String url = String.format("/api/users/" + username + "/friends.json");

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());

		return apiRequest(new BareFriendListParser(),
									RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Fan>	getFriendRequests() throws ApiException {
		String url = String.format("/api/users/received_friendship_requests.json");

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
		
			params.put("access_token", authenticationManager.getAccessToken());

		
		return apiRequest(	new BareFriendRequestListParser(),
										RequestMethod.GET, url, params, true);
	}

	@Override
	public	ImmutableList<Fan>	getMessageBoardActions() throws ApiException {
		String url = String.format("/api/users/message_board_feed.json");

		Multimap<String, String> params = ArrayListMultimap.create(3, 1);

			params.put("access_token",		authenticationManager.getAccessToken());
			params.put("page", 				"1");
			params.put("per_page", 			"15");
		
		return apiRequest(	new BareMessageBoardActionParser(),
										RequestMethod.GET, url, params, true);
	}
	
	@Override
	public ImmutableList<Genre> getGenres(Locale locale) throws ApiException {
		// Only the language is checked: a locale whose language is neither English nor German is
		// replaced by English before the request.
		if (!SUPPORTED_LANGUAGES.contains(locale.getLanguage())) {
			locale = FALLBACK_LOCALE;
		}

		Multimap<String, String> params = ImmutableMultimap.of("locale", locale.getLanguage());

		String url = String.format("/api/discover/genres.json");

		ImmutableList<Genre> genres = apiRequest(new GenreListParser(), RequestMethod.GET, url, params, true);
		// A failed request yields null here, which is raised as ApiException instead of being
		// returned.
		if (genres == null) {
			throw new ApiException("API returned non-success", true);
		}

		// Drops the genre whose tag is "new" and returns the rest in server order.
		return ImmutableList.copyOf(Iterables.filter(genres, new Predicate<Genre>() {
			public boolean apply(Genre input) {
				return !input.getTag().equals("new");
			}
		}));
	}

	@Override
	public SearchResult search(Entity entity, String queryString, int page) throws ApiException {
		// Rejects unsearchable types before any request is built.
		if (!entity.supportsSearch) {
			throw new IllegalArgumentException("Entity type is not searchable");
		}

		// Five key/value pairs, the most this ImmutableMultimap.of overload takes; a sixth
		// parameter would need a builder.
		Multimap<String, String> params = ImmutableMultimap.of(
			"search_type",	entity.apiValue, 
			"query",		queryString,
			"per_page",     "25",
			"quality",      getStreamQuality(),
			"page",			String.valueOf(page));

		String url = String.format("/api/search.json");
		return apiRequest(new SearchResultParser(entity, timeProvider), RequestMethod.GET, url, params, true);
	}
	
	@Override
	public long createPlaylist(String playlistName, ImmutableList<Track> tracks) throws ApiException {
		// Null or empty titles are rejected before any request.
		if (Strings.isNullOrEmpty(playlistName)) {
			throw new ApiException("title must not be empty", true);
		}

		// Track ids are mapped with Entities.ENTITY_ID_FUNCTION and joined by
		// Entities.COMMA_JOINER; an empty track list sends an empty string.
		String trackIds = Entities.COMMA_JOINER.join(Iterables.transform(tracks, Entities.ENTITY_ID_FUNCTION));
		Multimap<String, String> params = ImmutableMultimap.of("playlist[title]", playlistName, "playlist[track_ids]", trackIds);

		String url = String.format("/api/playlists.json");
		Long id = apiRequest(new PlaylistUpdateResponseParser(), RequestMethod.POST, url, params, true);

		// A null id means the request or parse failed, and it becomes an ApiException.
		if (id == null) {
			throw new ApiException("Could not create playlist", true);
		} else {
			return id;
		}
	}

	@Override
	public void updatePlaylistTracks(Playlist playlist, ImmutableList<Track> tracks) throws ApiException {
		String trackIds = Entities.COMMA_JOINER.join(Iterables.transform(tracks, Entities.ENTITY_ID_FUNCTION));
		Multimap<String, String> params = ImmutableMultimap.of("playlist[track_ids]", trackIds, "playlist[title]", playlist.getTitle());

		String url = String.format("/api/playlists/%d.json", playlist.getId());
		Long id = apiRequest(new PlaylistUpdateResponseParser(), RequestMethod.PUT, url, params, true);

		// The returned id is used only to detect failure, where null leads to ApiException.
		if (id == null) {
			throw new ApiException("Could not update playlist", true);
		}
	}

	@Override
	public void removePlaylists(ImmutableCollection<Playlist> playlists) throws ApiException {
		if (playlists.isEmpty()) return;

		String ids = Entities.COMMA_JOINER.join(Iterables.transform(playlists, Entities.ENTITY_ID_FUNCTION));
		Multimap<String, String> params = ImmutableMultimap.of("ids", ids);

		String url = String.format("/api/playlists/delete_multiple.json");

		// Uses DELETE with the joined ids as a parameter; anything but a true answer raises
		// ApiException.
		Boolean success = apiRequest(new SuccessParser(), RequestMethod.DELETE, url, params, true);
		if (!Boolean.TRUE.equals(success)) {
			throw new ApiException("Not successful", true);
		}
	}

	@Override
	public ImmutableList<Long> getFavoriteEntities(Entity entity) throws ApiException {
		List<Long> result = new ArrayList<Long>();

		int page = 1;
		boolean hasAnotherPage;
		do {
			String entityType = entity.apiValue;
			Multimap<String, String> params = ImmutableMultimap.of("type", entityType, "per_page", "25", "page", String.valueOf(page++));
			PagedResult<Long> nextPage = apiRequest(new LikingsParser(), RequestMethod.GET, "/api/likings.json", params, true);
			if (nextPage == null) {
				throw new ApiException("API returned non-success", true);
			}
			result.addAll(nextPage.currentPageResults);
			// Same stopping rule as getArtistAlbums: continue while currentPage is below
			// totalPages.
			hasAnotherPage = nextPage.currentPage < nextPage.totalPages;
		} while(hasAnotherPage);

		return ImmutableList.copyOf(result);
	}

	@Override
	public ImmutableList<Track> getTracksById(ImmutableList<Long> ids) throws ApiException {
           // The context defines how a single request is made: GET /api/tracks.json with the given
           // parameters plus the stream quality, sent with the access token.
           MelratixApiContext<ImmutableList<Track>> apiCallsContext = new MelratixApiContext<ImmutableList<Track>>() {

           @Override
           public ImmutableList<Track> apiRequest(Multimap<String, String> params) throws ApiException {

                BasicTrackListParser parser = new BasicTrackListParser(timeProvider);

                HttpTransport.Parameters paramsWithAccessToken = MapBasedParameters.of(params).with("quality", getStreamQuality());
                ImmutableList<Track> parsedTracks = privilegedApiRequest(parser, RequestMethod.GET, "/api/tracks.json", paramsWithAccessToken);

                    return parsedTracks;
              }
         };
        
           // TracksById receives the context and 100, and calls back into the context's apiRequest
           // with its own parameters.
           return new TracksById(apiCallsContext, 100).getTracksById(ids);
	  }

	// tracks requested in the given quality
	@Override
	public ImmutableList<Track> getTracksByIdWithQuality(ImmutableList<Long> ids, final String quality) throws ApiException {
		// Identical to getTracksById except that the quality is the caller's value, captured as a
		// final parameter.
		MelratixApiContext<ImmutableList<Track>> apiCallsContext = new MelratixApiContext<ImmutableList<Track>>() {

			@Override
			public ImmutableList<Track> apiRequest(Multimap<String, String> params) throws ApiException {

				BasicTrackListParser parser = new BasicTrackListParser(timeProvider);

				HttpTransport.Parameters paramsWithAccessToken = MapBasedParameters.of(params).with("quality", quality);
				ImmutableList<Track> parsedTracks = privilegedApiRequest(parser, RequestMethod.GET, "/api/tracks.json", paramsWithAccessToken);

				return parsedTracks;
			}
		};

		return new TracksById(apiCallsContext, 100).getTracksById(ids);
	}

	// tracks requested in the download quality preference
	@Override
	public ImmutableList<Track> getTracksByIdToBeDownloaded(
			ImmutableList<Long> ids) throws ApiException {
		
		// Same as getTracksById, but the quality comes from the "high_track_download" preference.
		MelratixApiContext<ImmutableList<Track>> apiCallsContext = new MelratixApiContext<ImmutableList<Track>>() {

			@Override
			public ImmutableList<Track> apiRequest(Multimap<String, String> params) throws ApiException {

				BasicTrackListParser parser = new BasicTrackListParser(timeProvider);

				HttpTransport.Parameters paramsWithAccessToken = MapBasedParameters.of(params).with("quality", getDownloadQuality());
				ImmutableList<Track> parsedTracks = privilegedApiRequest(parser, RequestMethod.GET, "/api/tracks.json", paramsWithAccessToken);

				return parsedTracks;
			}
		};

		return new TracksById(apiCallsContext, 100).getTracksById(ids);
	}

	@Override
	public ImmutableList<Album> getAlbumsById(ImmutableList<Long> ids) throws ApiException {
		// A null list throws NullPointerException, and an empty one returns immediately without a
		// request.
		Preconditions.checkNotNull(ids);
		if (ids.isEmpty()) return ImmutableList.of();

		String url = "/api/albums.json";
		Multimap<String, String> params = ImmutableMultimap.of("ids", Entities.COMMA_JOINER.join(ids), "include_tracks", "false");

		return apiRequest(new BasicAlbumListParser(), RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<Artist> getArtistsById(ImmutableList<Long> ids) throws ApiException {
		Preconditions.checkNotNull(ids);
		if (ids.isEmpty()) return ImmutableList.of();

		Multimap<String, String> params = ImmutableMultimap.of("ids", Entities.COMMA_JOINER.join(ids));
		String url = "/api/artists.json";

		return apiRequest(new BasicArtistListParser(), RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<String>	getProfileSummary(String username) throws ApiException {
		String url = "/api/users/" + username + "/profile_summary.json";

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());

		return apiRequest(	new ProfileSummaryParser(),
										RequestMethod.GET,	url, params, true);
	}
	
	@Override
	public boolean setFavorited(Favoriteable entity, boolean flaged) throws ApiException {
		Preconditions.checkNotNull(entity);

		String url;
		ImmutableMultimap<String, String> params;
		RequestMethod method;
		
		// Favoriting POSTs the object type and id to the collection path. Unfavoriting sends
		// DELETE to /api/likings/{id}.json with only the type.
		if (flaged) {
			url = "/api/likings.json";
			params = ImmutableMultimap.of(
				"liking[likeable_type]",	entity.getEntityType().apiObjectType, 
				"liking[likeable_id]",		String.valueOf(entity.getId()));
			method = RequestMethod.POST;
			
		} else {
			url = String.format("/api/likings/%d.json", entity.getId());
			params = ImmutableMultimap.of(
				"likeable_type", entity.getEntityType().apiObjectType);
			method = RequestMethod.DELETE;
		}

		// True only for a true parsed answer; false and null both give false rather than an
		// exception.
		boolean success = Boolean.TRUE.equals(apiRequest(new SuccessParser(), method, url, params, true));

		return success;
	}

	@Override
	public ImmutableList<CompleteTeaser> getActiveTeaserSet() throws ApiException {		
			String url = "/api/active_teaser_set.json";
	
			Multimap<String, String> params = ImmutableMultimap.of(
				"device_or_application", this.deviceOrApplication
			);
			
			return apiRequest(new TeaserListParser(timeProvider), RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<Track> getArtistTracks(Artist artist) throws ApiException {
		String url = String.format("/api/artists/%d/tracks.json", artist.getId());

		List<Track> result = new ArrayList<Track>();

		int page = 1;
		boolean hasAnotherPage;
		do {
			Multimap<String, String> params = ImmutableMultimap.of(
				"per_page",	"15",
				"page",		String.valueOf(page++),
				"quality",  getStreamQuality()
			); 
			
			// A fresh parser is created for each page.
			PagedResult<Track> nextPage = apiRequest(new ArtistTracksParser(timeProvider),
																RequestMethod.GET, url, params, true);
			if (nextPage == null) {
				throw new ApiException("API returned non-success", true);
			}
			result.addAll(nextPage.currentPageResults);
			hasAnotherPage = nextPage.currentPage < nextPage.totalPages;
		} while(hasAnotherPage);

		return ImmutableList.copyOf(result);
	}

	@Override
	public ImmutableList<Track> getChartTracks(String chartName) throws ApiException {
		String url = String.format("/api/discover/charts/%s.json", chartName);

		Multimap<String, String> params = ImmutableMultimap.of("quality", getStreamQuality());

		return apiRequest(new PlaylistTracksParser(timeProvider), RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Long>	getPlayHistory() throws ApiException {
		String url = String.format("/api/users/playing_history.json");

		Multimap<String, String> params = ArrayListMultimap.create(3, 1);

			params.put("access_token",		authenticationManager.getAccessToken());
			params.put("page", 				"1");
			params.put("per_page", 			"100");
		
		return apiRequest(	new BarePlayHistoryListParser(),
										RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Long>	getUserPlayHistory(String username) throws ApiException {
		String url = String.format("/api/users/" + username + "/playing_history.json");

		Multimap<String, String> params = ArrayListMultimap.create(3, 1);

			params.put("access_token",		authenticationManager.getAccessToken());
			params.put("page", 				"1");
			params.put("per_page", 			"100");
		
		return apiRequest(	new BarePlayHistoryListParser(),
										RequestMethod.GET, url, params, true);
	}

	@Override
	public	ImmutableList<Track> getMyCharts() throws ApiException {
		String url = String.format("/api/users/charts.json");

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);

			params.put("access_token",		authenticationManager.getAccessToken());
		
		return apiRequest(	new MyChartsParser(timeProvider),
										RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Track> getUserCharts(String username) throws ApiException {
		String url = String.format("/api/users/" + username + "/charts.json");

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);

			params.put("access_token",		authenticationManager.getAccessToken());
		
		return apiRequest(	new MyChartsParser(timeProvider),
										RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Long>	getUserFavTracks(String username) throws ApiException {
		String url = String.format("/api/users/" + username + "/likings.json");

		Multimap<String, String> params = ArrayListMultimap.create(4, 1);
		
			params.put("access_token", 	authenticationManager.getAccessToken());
			params.put("type", 			"tracks");
			params.put("page", 			"1");
			params.put("per_page",		"100");

		return apiRequest(	new BareUserFavTrackListParser(),
										RequestMethod.GET, url, params, true);
	}
	
	@Override
	public	ImmutableList<Long>	getUserFavAlbums(String username) throws ApiException {
		String url = String.format("/api/users/" + username + "/likings.json");

		Multimap<String, String> params = ArrayListMultimap.create(4, 1);
		
			params.put("access_token", 	authenticationManager.getAccessToken());
			params.put("type", 			"albums");
			params.put("page", 			"1");
			params.put("per_page",		"100");

		return apiRequest(	new BareUserFavTrackListParser(),
										RequestMethod.GET, url, params, true);
	}

	@Override
	public	ImmutableList<Long>	getUserFavArtists(String username) throws ApiException {
		String url = String.format("/api/users/" + username + "/likings.json");

		Multimap<String, String> params = ArrayListMultimap.create(4, 1);
		
			params.put("access_token", 	authenticationManager.getAccessToken());
			params.put("type", 			"artists");
			params.put("page", 			"1");
			params.put("per_page",		"100");

		return apiRequest(	new BareUserFavTrackListParser(),
										RequestMethod.GET, url, params, true);
	}

	@Override
	public ImmutableList<String> getChartNames() throws ApiException {
		String url = "/api/discover/charts.json";

		return apiRequest(new ChartNamesParser(), RequestMethod.GET, url, null, true);
	}
	
	@Override
	public	ImmutableList<Long>	getOtherLastPlaying(String username) throws ApiException {
		String url = "/api/users/" + username + "/last_playing.json";

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);

			params.put("access_token",		authenticationManager.getAccessToken());
		
		return apiRequest(	new BarePlayHistoryLastParser(),
										RequestMethod.GET, url, params, true);
	}

	@Override
	public CacheServers getCacheServers() throws ApiException {
		String url = "/api/cache_servers.json";

		return privilegedApiRequest(
										new CacheServersParser(),
										RequestMethod.GET, url,
										
										httpTransport.createParameters(
								
												"device_or_application", deviceOrApplication)
											
										);
	}

	@Override
	public Notification retrievePendingNotification(ZaAppStatus zaAppStatus) throws ApiException {
		return new RetrievePendingNotification(	httpTransport, authenticationManager, this)
				.execute(this.deviceOrApplication, zaAppStatus);
	}

	@Override
	public CountrySettings getCountrySettings() throws ApiException {
		String url = "/api/get_country_settings.json";

		return apiRequest(new CountrySettingsParser(), RequestMethod.GET, url, httpTransport.createParameters());
	}
	
	@Override
	public String checkEmailAddress(String email) throws ApiException {
		String url = "/api/users/signup.json";
		
		Multimap<String, String> params = ImmutableMultimap.of(
				"email", 		email
			); 

		// A failed request gives null; an accepted address gives "".
		String error = apiRequest(
				new CheckEmailParser(),
				RequestMethod.POST, url, params, false);
		if (error == null) {
			throw new ApiException("API returned non-success", true);
		}
		return error.isEmpty() ? null : error;
	}
	
	@Override
	public boolean canTryForFree() throws ApiException {
		String url = "/api/users/upsell.json";
		
		Multimap<String, String> params = ImmutableMultimap.of(
				"access_token", 	authenticationManager.getAccessToken()
			);
		
		return apiRequest(new SuccessParser(),
				RequestMethod.POST, url, params, false);
	}
	
	@Override
	public boolean canGetTrial() throws ApiException {
		
		String url = "/api/users/current.json";
		
		Multimap<String, String> params = ImmutableMultimap.of(
				"access_token", 			authenticationManager.getAccessToken()
			);
		
		return apiRequest(new CanGetTrialParser(), RequestMethod.POST, url, params, false);
	}
	
	/**
	 * Returns the logged-in user or throws ApiException, so callers stop before building a
	 * request.
	 */
	private User getLoggedInUser() throws ApiException {
		if (!authenticationManager.isLoggedIn()) {
			throw new ApiException("Not logged in", false);
		} else {
			return authenticationManager.getUser();
		}
	}

	@Override
	public <T> T privilegedApiRequest(ApiParser<T> parser, RequestMethod method, String url, Parameters p) {
		String token = authenticationManager.getAccessToken();
		
		return apiRequest(parser, method, url, p.with("access_token", token));
	}
	
	/**
	 * Core request: sends, parses, stores tokens and returns the result, or null on any failure.
	 */
	public <T> T apiRequest(String endpoint, ApiParser<T> parser, RequestMethod method, String url, Parameters p) {
		
		String urlUrl = String.format("%s%s", endpoint, url);	
		InputStream is = null;
		try {
			// Every request through here carries the User-Agent "melratix Android " followed by
			// appVersion.
			Headers headers = httpTransport.createHeaders(
				"User-Agent",	"melratix Android " + appVersion
			);
			
			// The cdn flag is attached through p.with on each request sent by this method.
			Response response = httpTransport.request(method, urlUrl, headers, p.with("cdn", "true"));
			
			Log.i(TAG, "URL: " + urlUrl);
			Log.i(TAG, "Status Code: " + response.getStatusCode());
			Log.i(TAG, "Status Reason: " + response.getStatusReason());

			// check for interruptions here
			checkInterrupted();

			is = response.getContentStream();
			
			final T result;
			// SimpleParser gets the body as a UTF-8 reader; every other parser gets a Jackson
			// streaming parser over a UTF-8 reader.
			if (parser instanceof SimpleParser) {
				SimpleParser<T> simpleParser = (SimpleParser<T>) parser;
				result = simpleParser.parse(new InputStreamReader(is, Charsets.UTF_8));
			} else {
				final JsonParser jsonParser = factory.createJsonParser(new InputStreamReader(is, Charsets.UTF_8));
				result = parser.parse(jsonParser);				
			}

			// and here
			checkInterrupted();

			// the parser may have collected TrackTokens,
			// e.g. getTrackTokens; those are stored
			ImmutableList<TrackToken> tokens = parser.getParsedTokens();
			// Tokens are written before returning. A database error is absorbed in storeTokens, so
			// the parsed result is still returned.
			if (!tokens.isEmpty()) {
				storeTokens(tokens);
			}
			
			return result;
		} catch (JsonParseException e) {
			Log.i(TAG, "JsonParseException" + e);
			return null;
		} catch (ParserException e) {
			Log.i(TAG, "ParserException" + e);
			return null;
		} catch (IOException e) {
			Log.i(TAG, "IOException" + e);
			return null;
		} catch (Exception e) {
			Log.i(TAG, "Exception" + e);
			return null;
		} finally {
			// The content stream is closed on every exit path.
			IO.closeQuietly(is);
		}
	}

	@Override
	public <T> T apiRequest(ApiParser<T> parser, RequestMethod method, String url, Parameters p) {
		
		T result = null;
		
		try {
			result = apiRequest(endpoint.get(), parser,	method,	url, p);
		} catch (Exception e) {
		}
		
		return result;
	}	
	
	private void storeTokens(List<TrackToken> tokens) {
		// A DbException is swallowed, so failing to persist tokens never fails the request that
		// produced them.
		try {
			tokenDb.storeTokens(tokens);
		} catch (DbException e) {
		}
	}	
	
	@Deprecated
	private <T> T apiRequest(ApiParser<T> parser, RequestMethod method, String url,
			Multimap<String, String> params, boolean needsAuthentication) throws ApiException {
		
		String urlUrl = String.format("%s%s", endpoint.get(), url);
		// createParameters runs outside the try, so an exception here reaches the caller instead
		// of becoming null.
		Parameters p = httpTransport.createParameters(params);
		T result = null;		
		
		try {
			// needsAuthentication picks the route that appends access_token. Inside the try, any
			// exception becomes a null result.
			result = needsAuthentication ? privilegedApiRequest(parser, method, url, p) : apiRequest(parser, method, url, p);
		} catch (Exception e) {
		}
		
		return result;
	}
		
	// check for interrupts
	private void checkInterrupted() throws ApiException {
		// Thread.interrupted() clears the flag while testing it, so the next line sets it again
		// and code further up can still see the interrupt.
		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			throw new ApiException("interrupted", false);
		}
	}
	
	/**
	 * Reads "high_track_stream" on each call, defaulting to "low" when unset.
	 */
	private String getStreamQuality() {
		return sharedPreferences.getBoolean("high_track_stream", false) ? "high" : "low";
	}
	
	/**
	 * Reads "high_track_download" on each call, defaulting to "low" when unset.
	 */
	private String getDownloadQuality() {
		return sharedPreferences.getBoolean("high_track_download", false) ? "high" : "low";
	}
	
	@Override
	public void RegisterForPushNotifications(String token, String appID) throws ApiException{
		String url = "/api/push_notifications/register.json";
		
		Multimap<String, String> params = ArrayListMultimap.create(5, 1);
		
		params.put("access_token", authenticationManager.getAccessToken());
		params.put("device_identifier", appID);
		params.put("device_or_application_version", appVersion);
		params.put("device_platform", "android");
		params.put("device_token", token);

		Boolean success = apiRequest(new SuccessParser(), RequestMethod.POST, url, params, true);

		// A false or null answer is logged and then raised as ApiException.
		if(!Boolean.TRUE.equals(success)){
			Log.i(TAG, "Push Notification Registration was not Successful");
			throw new ApiException("Not successful", true);
		}else{
			Log.i(TAG, "Push Notification Registration was Successful");
		}
	}
	
	@Override
	public void	removeFriend(String username) throws ApiException{
		String url = "/api/users/friends/" + username + ".json";

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());

		Boolean success = apiRequest(new SuccessParser(),
									RequestMethod.DELETE, url, params, true);
		if (!Boolean.TRUE.equals(success)) {
			throw new ApiException("Not successful", true);
		}
	}
	
	@Override
	public	void inviteFriend(String username) throws ApiException{
		String url = "/api/friendship_requests.json";

		Multimap<String, String> params = ArrayListMultimap.create(2, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());
			params.put("username", username);

		Boolean success = apiRequest(new SuccessParser(),
									RequestMethod.POST, url, params, true);

		if (!Boolean.TRUE.equals(success)) {
			throw new ApiException("Not successful", true);
		}
	}
	
	@Override
	public	void AcceptFriendRequest(String username) throws ApiException{
		String url = "/api/friendship_requests/" + username + ".json";

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());

		Boolean success = apiRequest(new SuccessParser(),
									RequestMethod.PUT, url, params, true);

		if (!Boolean.TRUE.equals(success)) {
			throw new ApiException("Not successful", true);
		}
	}

	@Override
	public	void Reject_Withdraw_FriendRequest(String username) throws ApiException{
		String url = "/api/friendship_requests/" + username + ".json";

		Multimap<String, String> params = ArrayListMultimap.create(1, 1);
	
			params.put("access_token", authenticationManager.getAccessToken());

		Boolean success = apiRequest(new SuccessParser(),
									RequestMethod.DELETE, url, params, true);

		if (!Boolean.TRUE.equals(success)) {
			throw new ApiException("Not successful", true);
		}
	}
}
