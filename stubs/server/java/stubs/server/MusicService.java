/*
 * Stand-in for the app's API server: every /api/ request that DefaultMelratixApi sends, answered
 * from an in-memory catalogue and account store that stubs/server/catalogue.json fills at start and
 * the calls change (accounts, access tokens and device sessions, playlists, favourites, friends,
 * messages, settings, play reports and charts, offline devices, stream tokens). Each answer has the
 * keys, key order and value types that the app's parser for that call reads. Every account is
 * unpaid: its subscription has ended and no trial is offered; only test code
 * (src/test/java/stubs/server/ApiServerTestHooks) changes that.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.jackson.map.ObjectMapper;

final class MusicService {

    /** The app's date format (MelratixModule.providesTimeFormatter). */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final int DEVICE_LIMIT = 3;
    private static final int RESET_LIMIT = 2;
    private static final long STREAM_TOKEN_SECONDS = 2 * 60 * 60;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PLAYING = Pattern.compile("playings\\[(\\d+)\\]\\[playable_id\\]");
    private static final Map<String, String> LIKING_TYPES = map("Product", "albums", "Person", "artists", "Track", "tracks", "Playlist", "playlists");
    /** The personal settings, named as in personal.json; profile_message is a fan's status_message. */
    private static final List<String> PROFILE = Arrays.asList("firstname", "lastname", "city", "country", "birthday", "gender", "profile_message");
    private static final List<String> PRIVACY = Arrays.asList("privacy_show_profile", "privacy_show_onlinestatus", "privacy_show_current_track",
            "privacy_show_personal_data", "privacy_show_comments", "privacy_show_favorite", "privacy_show_playlists",
            "privacy_show_charts", "privacy_findable", "privacy_show_playing_history");

    /** An answer the call refuses, sent with its HTTP status and {"success":false,"error":...}. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        String username, email, password, partner, signupSource, subscriptionType, subscriptionName, facebookUid;
        String currentSession = "", currentDevice = "";
        OffsetDateTime validUntil, playlistsUpdated, likingsUpdated;
        int resets;
        final Map<String, String> profile = new HashMap<>();
        final Map<String, String> privacy = new LinkedHashMap<>();
        final Set<String> friends = new LinkedHashSet<>();
        final Map<String, List<Long>> likings = new HashMap<>();
        final List<Long> playlists = new ArrayList<>();
        final List<Play> history = new ArrayList<>();
        final List<Play> reports = new ArrayList<>();
        final List<Map<String, Object>> devices = new ArrayList<>();
        final List<Map<String, Object>> messages = new ArrayList<>();

        List<Long> liked(String type) {
            return likings.computeIfAbsent(type, k -> new ArrayList<>());
        }
    }

    static final class Playlist {
        long id;
        String title, owner;
        List<Long> tracks = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        OffsetDateTime updated;
    }

    static final class Play {
        long track;
        OffsetDateTime at;
        String uuid;
    }

    /** An access token: whose it is and the device session it was issued with. */
    static final class Session {
        String token, username, id, device;
    }

    /** A stream token: which user may fetch which track, in which quality, until when. */
    static final class StreamToken {
        String username;
        long track;
        boolean high;
        OffsetDateTime expires;
    }

    final Map<Long, Map<String, Object>> artists = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> albums = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> tracks = new LinkedHashMap<>();
    final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, StreamToken> streamTokens = new HashMap<>();
    final Map<Long, Integer> chartPlays = new HashMap<>();
    final List<Map<String, Object>> genres, charts, teasers, friendRequests;
    final Map<String, Object> countrySettings, migrationNotification, version;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    @SuppressWarnings("unchecked")
    MusicService(File catalogueFile) throws IOException {
        Map<String, Object> c = new ObjectMapper().readValue(catalogueFile, Map.class);
        for (Map<String, Object> a : list(c, "artists")) artists.put(id(a, "id"), a);
        for (Map<String, Object> a : list(c, "albums")) albums.put(id(a, "id"), a);
        for (Map<String, Object> t : list(c, "tracks")) tracks.put(id(t, "id"), t);
        for (Map<String, Object> p : list(c, "playlists")) {
            Playlist pl = new Playlist();
            pl.id = id(p, "id");
            pl.title = (String) p.get("title");
            pl.owner = (String) p.get("owner");
            pl.tracks = ids(p.get("tracks"));
            pl.tags = strings(p.get("tags"));
            pl.updated = OffsetDateTime.parse((String) p.get("updated_at"), DATE);
            playlists.put(pl.id, pl);
        }
        for (Map<String, Object> u : list(c, "users")) {
            User user = new User();
            user.username = ((String) u.get("username")).toLowerCase(Locale.ROOT);
            user.email = (String) u.get("email");
            user.password = (String) u.get("password");
            for (String key : PROFILE) user.profile.put(key, text(u, key));
            user.partner = text(u, "partner");
            user.signupSource = text(u, "signup_source");
            user.subscriptionType = text(u, "subscription_type");
            user.subscriptionName = text(u, "subscription_name");
            user.validUntil = OffsetDateTime.parse((String) u.get("subscription_valid_until"), DATE);
            user.privacy.putAll((Map<String, String>) u.getOrDefault("privacy", Collections.emptyMap()));
            user.friends.addAll(strings(u.get("friends")));
            Map<String, Object> likings = (Map<String, Object>) u.getOrDefault("likings", Collections.emptyMap());
            for (Map.Entry<String, Object> e : likings.entrySet()) user.liked(e.getKey()).addAll(ids(e.getValue()));
            user.messages.addAll(list(u, "messages"));
            users.put(user.username, user);
        }
        for (Playlist pl : playlists.values()) {
            User owner = users.get(pl.owner);
            if (owner != null) owner.playlists.add(pl.id);
        }
        genres = list(c, "genres");
        charts = list(c, "charts");
        teasers = list(c, "teasers");
        friendRequests = list(c, "friendship_requests");
        countrySettings = (Map<String, Object>) c.get("country_settings");
        migrationNotification = (Map<String, Object>) c.get("migration_notification");
        version = (Map<String, Object>) c.get("version");
        for (Map<String, Object> r : friendRequests) nextId = Math.max(nextId, id(r, "id") + 1);
        for (long known : playlists.keySet()) nextId = Math.max(nextId, known + 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    /**
     * Answers one /api/ request. base is this server's own address as the caller reached it; it goes
     * into the URLs handed out (CDN host, photos, teasers).
     */
    synchronized Object handle(String method, String path, Map<String, List<String>> params, String base) throws Refusal {
        Call c = new Call(method, path, params, base);
        // Calls that need no access token, or that carry it as a plain parameter.
        if (c.is("POST", "/api/get_single_access_token.json")) return login(c);
        if (c.is("POST", "/api/facebook/connect.json")) return facebookConnect(c);
        if (c.is("GET", "/api/get_device_or_application_session.json")) return refreshUser(c);
        if (c.is("GET", "/api/users/validate.json")) return map("valid", EMAIL.matcher(c.p("email")).matches() && byEmail(c.p("email")) == null);
        if (c.is("POST", "/api/password_resets.json")) return requestPasswordReset(c.p("password_reset[email]"));
        if (c.is("POST", "/api/users/signup.json")) return signup(c.p("email"), null, null);
        if (c.is("POST", "/api/users/current.json")) return map("user", map("username", c.me().username, "can_get_trial", false));
        if (c.is("POST", "/api/users/upsell.json")) {
            c.me();
            return failure("No free trial is available for this account");
        }
        if (c.is("GET", "/api/get_country_settings.json")) return countrySettings;
        if (c.is("GET", "/api/users/notifications.json")) return notification(c);
        if (c.is("GET", "/api/user_settings/personal.json")) return personalSettings(c.me());

        User me = c.me();
        Matcher m;
        if (c.is("GET", "/api/users/current.json")) return sessionJson(me);
        if (c.is("PUT", "/api/users/current.json")) {
            me.currentSession = c.p("device_or_application_session");
            me.currentDevice = c.p("device_or_application");
            return sessionJson(me);
        }
        if (c.is("GET", "/api/cache_servers.json")) return map("cdn_host_d", base + "/cdn/", "cdn_weight", 100);
        if (c.is("POST", "/api/push_notifications/register.json")) {
            c.required("device_token");
            return success();
        }
        if (c.is("GET", "/api/tracks/tokens_for_track_ids.json") || c.is("GET", "/api/tracks.json")) {
            return map("tracks", trackList(known(tracks, ids(c.p("ids"))), c));
        }
        if (c.is("GET", "/api/albums.json")) {
            return map("albums", known(albums, ids(c.p("ids"))).stream().map(this::albumJson).collect(Collectors.toList()));
        }
        if (c.is("GET", "/api/artists.json")) return map("artists", artistList(known(artists, ids(c.p("ids")))));
        if ((m = c.match("GET", "/api/albums/(\\d+)\\.json")) != null) return albumDetails(album(m), c);
        if ((m = c.match("GET", "/api/playlists/(\\d+)\\.json")) != null) {
            Playlist pl = playlists.get(Long.parseLong(m.group(1)));
            if (pl == null || !visible(users.get(pl.owner), me, "privacy_show_playlists")) throw new Refusal(404, "No such playlist");
            return map("playlist", playlistJson(pl, c));
        }
        if (c.is("GET", "/api/playlists.json")) {
            OffsetDateTime since = c.p("date") == null ? null : OffsetDateTime.parse(c.p("date"), DATE);
            List<Object> result = new ArrayList<>();
            for (long id : me.playlists) {
                Playlist pl = playlists.get(id);
                if (since == null || !pl.updated.isBefore(since)) result.add(playlistJson(pl, c));
            }
            return map("playlists", result);
        }
        if (c.is("POST", "/api/playlists.json")) return savePlaylist(me, null, c);
        if ((m = c.match("PUT", "/api/playlists/(\\d+)\\.json")) != null) return savePlaylist(me, ownPlaylist(me, m.group(1)), c);
        if (c.is("DELETE", "/api/playlists/delete_multiple.json")) return deletePlaylists(me, ids(c.p("ids")));
        if (c.is("GET", "/api/playlists/ids.json")) return map("playlist_ids", join(me.playlists));
        if (c.is("POST", "/api/playlists/reorder.json")) return reorderPlaylists(me, c.all("playlists[]"));
        if ((m = c.match("GET", "/api/users/([^/]+)/playlists\\.json")) != null) return userPlaylists(user(m), c);
        if (c.is("GET", "/api/likings.json")) {
            List<Object> likes = new ArrayList<>();
            String type = c.required("type");
            for (long id : me.liked(type)) likes.add(map("likeable_id", id, "likeable_type", likingType(type)));
            return page(likes, c);
        }
        if (c.is("POST", "/api/likings.json")) return like(me, c.required("liking[likeable_type]"), c.required("liking[likeable_id]"));
        if ((m = c.match("DELETE", "/api/likings/(\\d+)\\.json")) != null) return unlike(me, c.required("likeable_type"), Long.parseLong(m.group(1)));
        if ((m = c.match("GET", "/api/users/([^/]+)/likings\\.json")) != null) {
            User owner = user(m);
            List<Object> likes = new ArrayList<>();
            if (visible(owner, me, "privacy_show_favorite")) {
                for (long id : owner.liked(c.required("type"))) likes.add(map("likeable_id", id));
            }
            return page(likes, c);
        }
        if ((m = c.match("GET", "/api/artists/(\\d+)/albums\\.json")) != null) {
            long artist = artist(m);
            return page(albumsOf(artist).stream().map(this::albumJson).collect(Collectors.toList()), c);
        }
        if ((m = c.match("GET", "/api/artists/(\\d+)/tracks\\.json")) != null) {
            return page(trackList(tracksOfArtist(artist(m)), c), c);
        }
        if ((m = c.match("GET", "/api/artists/(\\d+)/charts\\.json")) != null) {
            long artist = artist(m);
            List<Long> ids = byChartCount(tracks.keySet().stream().filter(t -> artistOfTrack(t) == artist).collect(Collectors.toList()));
            return map("tracks", trackList(ids, c));
        }
        if ((m = c.match("GET", "/api/artists/(\\d+)/similar_artists\\.json")) != null) {
            return map("artists", artistList(known(artists, ids(artists.get(artist(m)).get("similar")))));
        }
        if ((m = c.match("GET", "/api/artists/(\\d+)/fans\\.json")) != null) {
            long artist = artist(m);
            List<Object> fans = new ArrayList<>();
            for (User u : users.values()) if (u.liked("artists").contains(artist)) fans.add(fanJson(u, me, base));
            return map("fans", fans);
        }
        if (c.is("GET", "/api/radios/tracks_for_artist.json")) return artistRadio(c);
        if (c.is("GET", "/api/radios/tracks_for_genre.json")) {
            // The app sends the genre names it shows ("Rock"); the catalogue's tags are lower case.
            Set<String> wanted = c.all("genres").stream().map(g -> g.toLowerCase(Locale.ROOT)).collect(Collectors.toCollection(LinkedHashSet::new));
            List<Long> ids = tracks.keySet().stream().filter(t -> !Collections.disjoint(wanted, tagsOfTrack(t))).collect(Collectors.toList());
            return map("tracks", trackList(ids, c));
        }
        if (c.is("GET", "/api/search.json")) return search(c);
        if (c.is("GET", "/api/discover/genres.json")) {
            String language = "de".equals(c.p("locale")) ? "de" : "en";
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> g : genres) result.add(map("tag", g.get("tag"), "text", g.get(language), "artist_id", g.get("artist_id")));
            return map("genres", result);
        }
        if (c.is("GET", "/api/discover/charts.json")) {
            return map("charts", charts.stream().map(ch -> map("name", ch.get("name"), "title", ch.get("title"))).collect(Collectors.toList()));
        }
        if ((m = c.match("GET", "/api/discover/charts/([^/]+)\\.json")) != null) {
            String name = m.group(1);
            Map<String, Object> chart = charts.stream().filter(ch -> name.equals(ch.get("name"))).findFirst().orElse(null);
            if (chart == null) throw new Refusal(404, "No such chart");
            List<Long> ids = chartTracks(((Number) chart.get("size")).intValue());
            return map("playlist", map("name", chart.get("name"), "title", chart.get("title"), "playlist_items_count", ids.size(),
                    "playlist_items", trackList(ids, c)));
        }
        if (c.is("GET", "/api/users/charts.json")) return map("tracks", trackList(userChart(me), c));
        if ((m = c.match("GET", "/api/users/([^/]+)/charts\\.json")) != null) {
            User owner = user(m);
            return map("tracks", trackList(visible(owner, me, "privacy_show_charts") ? userChart(owner) : new ArrayList<>(), c));
        }
        if (c.is("GET", "/api/recommendations/filter_by_tags/artists.json")) {
            String tag = c.required("tags");
            return map("results", artistList(limit(artists.keySet().stream().filter(a -> tags(artists.get(a)).contains(tag)), c)));
        }
        if (c.is("GET", "/api/recommendations/filter_by_tags/combined.json")) return taggedEntities(c);
        if (c.is("GET", "/api/active_teaser_set.json")) return teaserSet(c);
        if (c.is("POST", "/api/track_playings/play.json")) {
            Play play = new Play();
            play.track = knownTrack(c.required("track_id"));
            play.at = now();
            me.history.add(play);
            return success();
        }
        if (c.is("POST", "/api/track_playings/stop.json")) {
            long track = knownTrack(c.required("track_id"));
            if (me.history.isEmpty() || me.history.get(me.history.size() - 1).track != track) return failure("This track is not playing");
            me.history.remove(me.history.size() - 1);
            return success();
        }
        if (c.is("POST", "/api/chart_playings.json")) {
            chartPlays.merge(knownTrack(c.required("chart_playing[track_id]")), 1, Integer::sum);
            return success();
        }
        if (c.is("POST", "/api/playings.json")) return reportPlayings(me, c);
        if (c.is("POST", "/api/track_download.json")) {
            knownTrack(c.required("track_id"));
            return success();
        }
        if (c.is("GET", "/api/users/friends.json")) return map("friends", fans(me.friends, me, base));
        if ((m = c.match("GET", "/api/users/([^/]+)/friends\\.json")) != null) {
            User owner = user(m);
            return map("friends", fans(visible(owner, me, "privacy_show_profile") ? owner.friends : new ArrayList<>(), me, base));
        }
        if (c.is("GET", "/api/search/users.json")) {
            String query = c.required("query").toLowerCase(Locale.ROOT);
            List<String> found = new ArrayList<>();
            for (User u : users.values()) {
                String names = u.username + " " + u.profile.get("firstname") + " " + u.profile.get("lastname");
                if (u != me && visible(u, me, "privacy_findable") && names.toLowerCase(Locale.ROOT).contains(query)) found.add(u.username);
            }
            return map("users", fans(found, me, base));
        }
        if (c.is("GET", "/api/users/received_friendship_requests.json")) {
            List<Object> requests = new ArrayList<>();
            for (Map<String, Object> r : friendRequests) {
                if (me.username.equals(r.get("to"))) requests.add(map("id", r.get("id"), "user", fanJson(users.get(r.get("from")), me, base)));
            }
            return map("friendship_requests", requests);
        }
        if (c.is("POST", "/api/friendship_requests.json")) return requestFriendship(me, users.get(lower(c.required("username"))));
        if ((m = c.match("PUT", "/api/friendship_requests/([^/]+)\\.json")) != null) return answerFriendship(me, m.group(1), true);
        if ((m = c.match("DELETE", "/api/friendship_requests/([^/]+)\\.json")) != null) return answerFriendship(me, m.group(1), false);
        if ((m = c.match("DELETE", "/api/users/friends/([^/]+)\\.json")) != null) {
            User friend = user(m);
            if (!me.friends.remove(friend.username)) return failure(friend.username + " is not your friend");
            friend.friends.remove(me.username);
            return success();
        }
        if (c.is("GET", "/api/users/message_board_feed.json")) {
            List<Object> activities = new ArrayList<>();
            List<Map<String, Object>> newestFirst = new ArrayList<>(me.messages);
            Collections.reverse(newestFirst);
            for (Map<String, Object> msg : newestFirst) {
                User from = users.get(msg.get("from"));
                if (from != null) activities.add(map("action_object", fanJson(from, me, base), "comment", msg.get("comment"), "created_at", msg.get("created_at")));
            }
            return map("activities", limit(activities.stream(), c));
        }
        if ((m = c.match("GET", "/api/users/([^/]+)/profile_summary\\.json")) != null) {
            User u = user(m);
            long pending = friendRequests.stream().filter(r -> u.username.equals(r.get("to"))).count();
            return map("count", map("pending_friend_requests", pending, "friends", u.friends.size(), "playlists", u.playlists.size(),
                    "favorite_artists", u.liked("artists").size(), "favorite_albums", u.liked("albums").size(),
                    "favorite_tracks", u.liked("tracks").size()), "profile_image_rejected", false);
        }
        if (c.is("GET", "/api/users/playing_history.json")) return history(me, me, c);
        if ((m = c.match("GET", "/api/users/([^/]+)/playing_history\\.json")) != null) return history(user(m), me, c);
        if ((m = c.match("GET", "/api/users/([^/]+)/last_playing\\.json")) != null) {
            User u = user(m);
            if (u.history.isEmpty() || !visible(u, me, "privacy_show_current_track")) return map();
            return map("track", map("id", u.history.get(u.history.size() - 1).track));
        }
        if ((m = c.match("GET", "/api/users/([^/]+)\\.json")) != null) return map("user", fanJson(user(m), me, base));
        if (c.is("POST", "/api/user_settings/update_personal.json")) return updatePersonalSettings(me, c);
        if (c.is("POST", "/api/user_settings/change_password.json")) return changePassword(me, c);
        if (c.is("GET", "/api/register_offline_device.json")) return registerDevice(me, c.required("device_identifier"), c.p("device_name"));
        if (c.is("GET", "/api/devices/offline.json")) return map("count", me.devices.size(), "devices", me.devices);
        if (c.is("PUT", "/api/devices/reset.json")) {
            if (me.resets >= RESET_LIMIT) return failure("All device resets have been used. Please contact support.");
            me.devices.clear();
            me.resets++;
            return success();
        }
        if (c.is("GET", "/api/devices/reset_count.json")) {
            return map("count", String.valueOf(me.resets), "message",
                    String.format("You have used %d of %d device resets.", me.resets, RESET_LIMIT));
        }
        throw new Refusal(404, "No such call: " + method + " " + path);
    }

    /** One request: its method, path and parameters, and the account its access token names. */
    private final class Call {
        final String method, path, base;
        final Map<String, List<String>> params;

        Call(String method, String path, Map<String, List<String>> params, String base) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.base = base;
        }

        boolean is(String m, String p) {
            return method.equals(m) && path.equals(p);
        }

        Matcher match(String m, String regex) {
            Matcher matcher = Pattern.compile(regex).matcher(path);
            return method.equals(m) && matcher.matches() ? matcher : null;
        }

        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, Collections.emptyList());
        }

        String required(String key) throws Refusal {
            String value = p(key);
            if (value == null || value.isEmpty()) throw new Refusal(422, "Missing parameter " + key);
            return value;
        }

        Session session() throws Refusal {
            Session session = p("access_token") == null ? null : sessions.get(p("access_token"));
            if (session == null) throw new Refusal(401, "Invalid or missing access token");
            return session;
        }

        User me() throws Refusal {
            return users.get(session().username);
        }

        String quality() {
            return "high".equals(p("quality")) ? "high" : "low";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    private Object login(Call c) throws Refusal {
        String name = c.p("user_session[email]");
        User user = name == null ? null : byEmail(name);
        if (user == null && name != null) user = users.get(lower(name));
        if (user == null || user.password == null || !user.password.equals(c.p("user_session[password]"))) {
            throw new Refusal(401, "Invalid e-mail address or password");
        }
        Session session = openSession(user, c.p("device_or_application"));
        return userJson(session, user);
    }

    private Object facebookConnect(Call c) throws Refusal {
        String uid = c.required("facebook_uid");
        c.required("facebook_auth_token");
        User user = users.values().stream().filter(u -> uid.equals(u.facebookUid)).findFirst().orElse(null);
        if (user == null && c.p("email") != null) user = byEmail(c.p("email"));
        if (user == null) {
            String username = c.p("username") != null ? c.p("username") : "fb" + uid;
            user = newUser(username, c.p("email") != null ? c.p("email") : username + "@facebook.example", null, "facebook");
            user.profile.put("firstname", text(c.p("firstname")));
            user.profile.put("lastname", text(c.p("lastname")));
        }
        user.facebookUid = uid;
        return map("access_token", openSession(user, null).token);
    }

    /** Issues an access token with a new device session; the newest login holds the current session. */
    private Session openSession(User user, String device) {
        Session session = new Session();
        session.username = user.username;
        session.id = "session-" + randomHex(8);
        session.device = device == null ? "" : device;
        session.token = randomHex(20);
        sessions.put(session.token, session);
        user.currentSession = session.id;
        user.currentDevice = session.device;
        return session;
    }

    /** The user behind a token, as at login; a device named here becomes the session's device. */
    private Object refreshUser(Call c) throws Refusal {
        Session session = c.session();
        User user = c.me();
        if (c.p("device_or_application") != null) {
            session.device = c.p("device_or_application");
            if (user.currentSession.equals(session.id)) user.currentDevice = session.device;
        }
        return userJson(session, user);
    }

    private Map<String, Object> userJson(Session session, User u) {
        return map("access_token", session.token, "cache_servers_mobile", "localhost", "device_or_application_session", session.id,
                "user_hash", sha1(u.username), "username", u.username, "email", u.email, "partner", u.partner,
                "subscription_valid_until", u.validUntil.format(DATE), "subscription_type", u.subscriptionType,
                "subscription_name", u.subscriptionName, "in_trial_period", false, "signup_source", u.signupSource);
    }

    private Map<String, Object> sessionJson(User u) {
        return map("user", map("mobile_refresh_current", 120, "current_device_or_application_session", u.currentSession,
                "current_device_or_application", u.currentDevice,
                "playlists_updated", u.playlistsUpdated == null ? null : u.playlistsUpdated.format(DATE),
                "mobile_refresh_playlists", 300, "mobile_refresh_likings", 300, "fb_connected", u.facebookUid != null,
                "fb_scrobbling_permitted", false, "likings_updated", u.likingsUpdated == null ? null : u.likingsUpdated.format(DATE),
                "subscription_valid_until", u.validUntil.format(DATE), "uuid", UUID.nameUUIDFromBytes(u.username.getBytes(StandardCharsets.UTF_8)).toString(),
                "subscription_type", u.subscriptionType, "subscription_name", u.subscriptionName));
    }

    /** Creates an account. Its subscription ends at once: a new account is unpaid. */
    private User newUser(String username, String email, String password, String source) {
        User user = new User();
        String name = lower(username).replaceAll("[^a-z0-9_]", "");
        user.username = name.isEmpty() ? name = "user" : name;
        for (int i = 2; users.containsKey(user.username); i++) user.username = name + i;
        user.email = email;
        user.password = password;
        for (String key : PROFILE) user.profile.put(key, "");
        user.partner = "melratix";
        user.signupSource = source;
        user.subscriptionType = "free";
        user.subscriptionName = "Melratix Free";
        user.validUntil = now();
        users.put(user.username, user);
        return user;
    }

    /** Sign-up by e-mail (the app's overlay, with no password) or by the signup page. */
    Map<String, Object> signup(String email, String username, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) return failure("Please enter a valid e-mail address");
        if (byEmail(email) != null) return failure("This e-mail address is already registered");
        if (username != null && users.containsKey(lower(username))) return failure("This username is taken");
        newUser(username != null ? username : email.substring(0, email.indexOf('@')), email,
                password != null && !password.isEmpty() ? password : null, "email");
        return success();
    }

    private Object requestPasswordReset(String email) {
        User user = email == null ? null : byEmail(email);
        if (user == null) return failure("No account has this e-mail address");
        return success();
    }

    private Object notification(Call c) {
        if ("true".equals(c.p("migration")) && migrationNotification != null) return map("notification", migrationNotification);
        return map();
    }

    private Object personalSettings(User u) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : PROFILE) result.put(key, u.profile.get(key));
        for (String key : PRIVACY) result.put(key, u.privacy.getOrDefault(key, "everybody"));
        return result;
    }

    /** Takes every user[<setting>] sent, for example user[city] or user[privacy_findable]. */
    private Object updatePersonalSettings(User u, Call c) {
        for (String key : PROFILE) if (c.p("user[" + key + "]") != null) u.profile.put(key, c.p("user[" + key + "]"));
        for (String key : PRIVACY) if (c.p("user[" + key + "]") != null) u.privacy.put(key, c.p("user[" + key + "]"));
        return success();
    }

    private Object changePassword(User u, Call c) throws Refusal {
        String next = c.required("new_password");
        if (u.password == null || !u.password.equals(c.p("current_password"))) return failure("The current password is wrong");
        if (!next.equals(c.p("new_password_confirmation"))) return failure("The new passwords do not match");
        u.password = next;
        return success();
    }

    private Object registerDevice(User u, String identifier, String name) {
        for (Map<String, Object> device : u.devices) {
            if (identifier.equals(device.get("device_identifier"))) {
                device.put("updated_at", now().format(DATE));
                return success();
            }
        }
        if (u.devices.size() >= DEVICE_LIMIT) {
            return failure("Device limit reached: " + DEVICE_LIMIT + " devices may hold offline music. Reset your devices to add this one.");
        }
        u.devices.add(map("device_name", name == null ? "" : name, "device_identifier", identifier, "updated_at", now().format(DATE)));
        return success();
    }

    // ---------------------------------------------------------------------------------------------
    // Playlists and favourites

    private Object savePlaylist(User me, Playlist pl, Call c) throws Refusal {
        String title = c.p("playlist[title]");
        if (title == null || title.trim().isEmpty()) return failure("The title must not be empty");
        List<Long> trackIds = known(tracks, ids(c.p("playlist[track_ids]")));
        if (pl == null) {
            pl = new Playlist();
            pl.id = nextId++;
            pl.owner = me.username;
            playlists.put(pl.id, pl);
            me.playlists.add(0, pl.id);
        }
        pl.title = title;
        pl.tracks = trackIds;
        pl.updated = now();
        me.playlistsUpdated = pl.updated;
        return map("success", true, "playlist_id", pl.id);
    }

    private Playlist ownPlaylist(User me, String id) throws Refusal {
        Playlist pl = playlists.get(Long.parseLong(id));
        if (pl == null || !me.username.equals(pl.owner)) throw new Refusal(404, "You have no playlist " + id);
        return pl;
    }

    private Object deletePlaylists(User me, List<Long> ids) throws Refusal {
        // An id that is gone already counts as deleted: the app sends each deletion twice when online.
        for (long id : ids) if (playlists.containsKey(id)) ownPlaylist(me, String.valueOf(id));
        for (long id : ids) {
            playlists.remove(id);
            me.playlists.remove(id);
            for (User u : users.values()) u.liked("playlists").remove(id);
        }
        me.playlistsUpdated = now();
        return success();
    }

    /** The ids sent go first, in the order sent; the user's other playlists follow in their order. */
    private Object reorderPlaylists(User me, List<String> order) throws Refusal {
        List<Long> sent = new ArrayList<>();
        for (String id : order) sent.addAll(ids(id));
        for (long id : sent) ownPlaylist(me, String.valueOf(id));
        List<Long> rest = new ArrayList<>(me.playlists);
        rest.removeAll(sent);
        me.playlists.clear();
        me.playlists.addAll(sent);
        me.playlists.addAll(rest);
        me.playlistsUpdated = now();
        return success();
    }

    private Object userPlaylists(User owner, Call c) throws Refusal {
        List<Long> ids = visible(owner, c.me(), "privacy_show_playlists") ? owner.playlists : new ArrayList<>();
        if (c.p("ids") != null) {
            List<Long> wanted = ids(c.p("ids"));
            ids = ids.stream().filter(wanted::contains).collect(Collectors.toList());
        } else if (c.p("page") != null) {
            ids = limit(ids.stream(), c);
        }
        List<Object> result = new ArrayList<>();
        for (long id : ids) result.add(playlistJson(playlists.get(id), c));
        return map("playlists", result);
    }

    private Object like(User me, String apiType, String id) throws Refusal {
        String type = LIKING_TYPES.get(apiType);
        long likeable = Long.parseLong(id);
        Map<Long, ?> known = type == null ? null : type.equals("albums") ? albums : type.equals("artists") ? artists : type.equals("tracks") ? tracks : playlists;
        if (known == null || !known.containsKey(likeable)) throw new Refusal(404, "Nothing to like: " + apiType + " " + id);
        if (!me.liked(type).contains(likeable)) me.liked(type).add(0, likeable);
        me.likingsUpdated = now();
        return success();
    }

    private Object unlike(User me, String apiType, long id) {
        String type = LIKING_TYPES.get(apiType);
        if (type == null || !me.liked(type).remove(id)) return failure("This is not among your favourites");
        me.likingsUpdated = now();
        return success();
    }

    private static String likingType(String type) {
        for (Map.Entry<String, String> e : LIKING_TYPES.entrySet()) if (e.getValue().equals(type)) return e.getKey();
        return type;
    }

    // ---------------------------------------------------------------------------------------------
    // Friends

    private Object requestFriendship(User me, User other) throws Refusal {
        if (other == null || other == me) throw new Refusal(404, "No such user");
        if (me.friends.contains(other.username)) return failure("You are already friends");
        for (Map<String, Object> r : friendRequests) {
            if (other.username.equals(r.get("from")) && me.username.equals(r.get("to"))) return answerFriendship(me, String.valueOf(r.get("id")), true);
            if (me.username.equals(r.get("from")) && other.username.equals(r.get("to"))) return failure("A request is already waiting");
        }
        friendRequests.add(map("id", nextId++, "from", me.username, "to", other.username));
        return success();
    }

    /**
     * Accepts or declines a request sent to me, or withdraws one I sent. The app names the request by
     * its id; a username naming the other side is taken as well.
     */
    private Object answerFriendship(User me, String key, boolean accept) {
        for (Map<String, Object> r : friendRequests) {
            boolean named = key.equals(String.valueOf(r.get("id"))) || lower(key).equals(r.get("from")) || lower(key).equals(r.get("to"));
            boolean toMe = me.username.equals(r.get("to"));
            if (!named || !(toMe || (!accept && me.username.equals(r.get("from"))))) continue;
            friendRequests.remove(r);
            if (accept) {
                User from = users.get(r.get("from"));
                me.friends.add(from.username);
                from.friends.add(me.username);
                from.messages.add(map("from", me.username, "comment", me.username + " accepted your friend request", "created_at", now().format(DATE)));
            }
            return success();
        }
        return failure("No such friend request");
    }

    private List<Object> fans(Iterable<String> usernames, User viewer, String base) {
        List<Object> result = new ArrayList<>();
        for (String name : usernames) if (users.containsKey(name)) result.add(fanJson(users.get(name), viewer, base));
        return result;
    }

    /** FAN: every key on every element, scalars only (the app's parsers index parallel lists). */
    private Map<String, Object> fanJson(User u, User viewer, String base) {
        boolean personal = visible(u, viewer, "privacy_show_personal_data");
        String status = u == viewer ? "self" : u.friends.contains(viewer.username) ? "friend" : "none";
        for (Map<String, Object> r : friendRequests) {
            if (viewer.username.equals(r.get("from")) && u.username.equals(r.get("to"))) status = "pending";
            if (u.username.equals(r.get("from")) && viewer.username.equals(r.get("to"))) status = "requested";
        }
        return map("username", u.username, "firstname", u.profile.get("firstname"), "lastname", u.profile.get("lastname"),
                "email", personal ? u.email : "", "status_message", u.profile.get("profile_message"),
                "city", personal ? u.profile.get("city") : "", "country", personal ? u.profile.get("country") : "",
                "date_of_birth", personal ? u.profile.get("birthday") : "", "friend_status", status,
                "image_50x50", base + "/photos/users/" + u.username + "/50x50.jpg");
    }

    /** A privacy setting: "everybody", "friends" or "nobody"; the owner always sees his own things. */
    private static boolean visible(User owner, User viewer, String setting) {
        if (owner == viewer) return true;
        String value = owner.privacy.getOrDefault(setting, "everybody");
        return value.equals("everybody") || (value.equals("friends") && owner.friends.contains(viewer.username));
    }

    // ---------------------------------------------------------------------------------------------
    // Catalogue, search and charts

    private Object albumDetails(long id, Call c) throws Refusal {
        Map<String, Object> a = albums.get(id);
        long artist = id(a, "artist_id");
        Map<String, Object> detail = map("artist_id", artist, "artist_name", artists.get(artist).get("name"), "length", length(tracksOf(id)),
                "released_in", a.get("released_in"), "tracks_count", tracksOf(id).size(), "id", id, "title", a.get("title"),
                "set_count", discs(id));
        detail.put("tracks", trackList(tracksOf(id), c));
        return map("album", detail);
    }

    private Object artistRadio(Call c) throws Refusal {
        String name = c.required("artist_name");
        Long artist = artists.keySet().stream().filter(a -> name.equalsIgnoreCase((String) artists.get(a).get("name"))).findFirst().orElse(null);
        if (artist == null) throw new Refusal(404, "No artist named " + name);
        List<Long> ids = new ArrayList<>();
        List<Long> radioArtists = new ArrayList<>(Collections.singletonList(artist));
        radioArtists.addAll(known(artists, ids(artists.get(artist).get("similar"))));
        for (long a : radioArtists) ids.addAll(tracksOfArtist(a));
        return map("artist", artistJson(artist), "tracks", trackList(ids, c));
    }

    private Object search(Call c) throws Refusal {
        String type = c.required("search_type");
        String query = c.required("query").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        if (type.equals("artists")) {
            found.addAll(artistList(artists.keySet().stream().filter(a -> matches(query, artists.get(a).get("name"))).collect(Collectors.toList())));
        } else if (type.equals("albums")) {
            for (long a : albums.keySet()) {
                if (matches(query, albums.get(a).get("title"), artists.get(id(albums.get(a), "artist_id")).get("name"))) found.add(albumJson(a));
            }
        } else if (type.equals("tracks")) {
            found.addAll(trackList(tracks.keySet().stream().filter(t -> matches(query, tracks.get(t).get("title"),
                    artists.get(artistOfTrack(t)).get("name"))).collect(Collectors.toList()), c));
        } else {
            throw new Refusal(422, "Unknown search_type " + type);
        }
        Map<String, Object> result = page(found, c);
        Long suggestion = type.equals("artists") ? null
                : artists.keySet().stream().filter(a -> matches(query, artists.get(a).get("name"))).findFirst().orElse(null);
        result.put("suggestion", suggestion == null ? null : artistJson(suggestion));
        return result;
    }

    private static boolean matches(String query, Object... names) {
        for (Object name : names) if (name != null && name.toString().toLowerCase(Locale.ROOT).contains(query)) return true;
        return false;
    }

    /** Tracks ordered by their charting plays: the catalogue's count plus the plays charted here. */
    private List<Long> byChartCount(List<Long> ids) {
        List<Long> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.comparingInt(this::playingsCount).reversed());
        return sorted;
    }

    private List<Long> chartTracks(int size) {
        List<Long> ids = byChartCount(new ArrayList<>(tracks.keySet()));
        return ids.subList(0, Math.min(size, ids.size()));
    }

    private int playingsCount(long track) {
        return ((Number) tracks.get(track).getOrDefault("playings_count", 0)).intValue() + chartPlays.getOrDefault(track, 0);
    }

    /** A user's own chart: the tracks of his reported playings, most played first. */
    private List<Long> userChart(User u) {
        Map<Long, Integer> counts = new HashMap<>();
        for (Play play : u.reports) counts.merge(play.track, 1, Integer::sum);
        List<Long> ids = new ArrayList<>(counts.keySet());
        ids.sort(Comparator.comparing(counts::get).reversed());
        return ids.subList(0, Math.min(20, ids.size()));
    }

    /** Records a batch of finished playings; a uuid sent again is not counted twice. */
    private Object reportPlayings(User me, Call c) throws Refusal {
        for (String key : c.params.keySet()) {
            Matcher m = PLAYING.matcher(key);
            if (!m.matches()) continue;
            String prefix = "playings[" + m.group(1) + "]";
            Play play = new Play();
            play.track = knownTrack(c.p(key));
            play.uuid = c.p(prefix + "[uuid]");
            play.at = now();
            if (play.uuid == null || me.reports.stream().noneMatch(p -> play.uuid.equals(p.uuid))) me.reports.add(play);
        }
        return success();
    }

    private Object history(User u, User viewer, Call c) {
        List<Object> playings = new ArrayList<>();
        if (visible(u, viewer, "privacy_show_playing_history")) {
            for (int i = u.history.size() - 1; i >= 0; i--) {
                Play play = u.history.get(i);
                Map<String, Object> t = tracks.get(play.track);
                playings.add(map("track", map("id", play.track, "title", t.get("title"), "artist_name", artists.get(artistOfTrack(play.track)).get("name"),
                        "played_at", play.at.format(DATE))));
            }
        }
        return map("playings", limit(playings.stream(), c));
    }

    private Object taggedEntities(Call c) throws Refusal {
        String tag = c.required("tags");
        User me = c.me();
        List<Object> lists = new ArrayList<>();
        for (Playlist pl : playlists.values()) {
            if (pl.tags.contains(tag) && visible(users.get(pl.owner), me, "privacy_show_playlists")) lists.add(playlistJson(pl, c));
        }
        List<Long> albumIds = albums.keySet().stream().filter(a -> tags(albums.get(a)).contains(tag)).collect(Collectors.toList());
        List<Long> trackIds = new ArrayList<>();
        if (tag.equals("charts_tips")) {
            trackIds = chartTracks(10);
        } else {
            for (long a : albumIds) trackIds.addAll(tracksOf(a));
        }
        return map("results", map("playlists", limit(lists.stream(), c),
                "albums", limit(albumIds.stream(), c).stream().map(this::albumJson).collect(Collectors.toList()),
                "artists", artistList(limit(artists.keySet().stream().filter(a -> tags(artists.get(a)).contains(tag)), c)),
                "tracks", trackList(limit(trackIds.stream(), c), c)));
    }

    private Object teaserSet(Call c) throws Refusal {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> t : teasers) {
            long id = id(t, "id");
            Object record;
            if (t.get("album_id") != null) {
                record = map("album", albumJson(id(t, "album_id")));
            } else {
                record = map("playlist", playlistJson(playlists.get(id(t, "playlist_id")), c));
            }
            result.add(map("id", id, "small_teaser_image", c.base + "/photos/teaser/" + id + "/320x160.jpg",
                    "big_teaser_image", c.base + "/photos/teaser/" + id + "/640x290.jpg", "record", record));
        }
        return map("teasers", result);
    }

    // ---------------------------------------------------------------------------------------------
    // JSON shapes

    /**
     * One track in the shape every track parser accepts: "track_id" for most, "id" for the radio
     * parser, the nested "album" for the parsers that read album details from it. A track the user
     * may stream carries a token with its expiry and CDN clip; any other carries the reason instead,
     * with an empty clip so that the app takes its non-CDN path and reports that reason.
     */
    private Map<String, Object> trackJson(long id, Call c) throws Refusal {
        Map<String, Object> t = tracks.get(id);
        long album = id(t, "album_id");
        long artist = artistOfTrack(id);
        long albumArtist = id(albums.get(album), "artist_id");
        Map<String, Object> json = map("track_id", id, "id", id, "title", t.get("title"), "length", t.get("length"),
                "playings_count", playingsCount(id), "track_number", t.get("track_number"), "volume", volume(id),
                "version_title", t.get("version_title"), "quality", c.quality());
        User me = c.me();
        String reason = (String) t.get("not_playable_because");
        if (reason == null && !me.validUntil.isAfter(now())) reason = "Your subscription has ended";
        if (reason == null) {
            String token = streamToken(me, id, c.quality().equals("high"));
            json.put("token", token);
            json.put("token_expiry", streamTokens.get(token).expires.toEpochSecond());
            json.put("cdn_clip_d", id + "/" + token + ".mp3");
        } else {
            json.put("not_playable_because", reason);
            json.put("cdn_clip_d", "");
        }
        json.put("artist_id", artist);
        json.put("artist_name", artists.get(artist).get("name"));
        json.put("album_title", albums.get(album).get("title"));
        json.put("product_id", album);
        json.put("album", map("artist_id", albumArtist, "artist_name", artists.get(albumArtist).get("name"), "length", length(tracksOf(album)),
                "released_in", albums.get(album).get("released_in"), "track_count", tracksOf(album).size()));
        return json;
    }

    private List<Object> trackList(List<Long> ids, Call c) throws Refusal {
        List<Object> result = new ArrayList<>();
        for (long id : ids) result.add(trackJson(id, c));
        return result;
    }

    /** Reuses the user's unexpired token for the track and quality, or issues a new one. */
    private String streamToken(User u, long track, boolean high) {
        OffsetDateTime soon = now().plusMinutes(10);
        for (Map.Entry<String, StreamToken> e : streamTokens.entrySet()) {
            StreamToken t = e.getValue();
            if (t.username.equals(u.username) && t.track == track && t.high == high && t.expires.isAfter(soon)) return e.getKey();
        }
        StreamToken t = new StreamToken();
        t.username = u.username;
        t.track = track;
        t.high = high;
        t.expires = now().plusSeconds(STREAM_TOKEN_SECONDS);
        String token = randomHex(16);
        streamTokens.put(token, t);
        return token;
    }

    /** The stream token if it names this track (any track when track < 0) and may still be used. */
    synchronized StreamToken validStreamToken(String token, long track) {
        StreamToken t = token == null ? null : streamTokens.get(token);
        if (t == null || (track >= 0 && t.track != track) || t.expires.isBefore(now())) return null;
        return users.get(t.username).validUntil.isAfter(now()) ? t : null;
    }

    private Map<String, Object> albumJson(long id) {
        Map<String, Object> a = albums.get(id);
        return map("id", id, "title", a.get("title"), "tracks_count", tracksOf(id).size(), "set_count", discs(id),
                "released_in", a.get("released_in"), "length", length(tracksOf(id)), "artist", artistJson(id(a, "artist_id")));
    }

    private Map<String, Object> artistJson(long id) {
        return map("id", id, "name", artists.get(id).get("name"), "albums_count", albumsOf(id).size());
    }

    private List<Object> artistList(List<Long> ids) {
        return ids.stream().map(this::artistJson).collect(Collectors.toList());
    }

    private Map<String, Object> playlistJson(Playlist pl, Call c) throws Refusal {
        return map("id", pl.id, "title", pl.title, "username", pl.owner, "playlist_items_count", pl.tracks.size(),
                "duration", length(pl.tracks), "playlist_items", trackList(pl.tracks, c));
    }

    /** PAGE: one page of the list, with the paging details the app uses to ask for the next. */
    private Map<String, Object> page(List<?> all, Call c) {
        int perPage = c.p("per_page") == null ? 25 : Integer.parseInt(c.p("per_page"));
        int page = c.p("page") == null ? 1 : Integer.parseInt(c.p("page"));
        int from = Math.min(all.size(), (page - 1) * perPage);
        return map("results", new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage))),
                "result_set", map("total_count", all.size(), "page", page, "per_page", perPage));
    }

    /** The requested page of the items, without the paging details. */
    @SuppressWarnings("unchecked")
    private <T> List<T> limit(Stream<T> items, Call c) {
        return (List<T>) page(items.collect(Collectors.toList()), c).get("results");
    }

    // ---------------------------------------------------------------------------------------------
    // Catalogue helpers

    private List<Long> tracksOf(long album) {
        List<Long> ids = tracks.keySet().stream().filter(t -> id(tracks.get(t), "album_id") == album).collect(Collectors.toList());
        ids.sort(Comparator.comparingInt((Long t) -> volume(t))
                .thenComparingInt(t -> ((Number) tracks.get(t).get("track_number")).intValue()));
        return ids;
    }

    private List<Long> tracksOfArtist(long artist) {
        List<Long> ids = new ArrayList<>();
        for (long album : albumsOf(artist)) ids.addAll(tracksOf(album));
        return ids;
    }

    /** The disc a track is on; 1 when the catalogue names none. */
    private int volume(long track) {
        return ((Number) tracks.get(track).getOrDefault("volume", 1)).intValue();
    }

    private List<Long> albumsOf(long artist) {
        return albums.keySet().stream().filter(a -> id(albums.get(a), "artist_id") == artist).collect(Collectors.toList());
    }

    long artistOfTrack(long track) {
        Map<String, Object> t = tracks.get(track);
        return t.get("artist_id") != null ? id(t, "artist_id") : id(albums.get(id(t, "album_id")), "artist_id");
    }

    private Set<String> tagsOfTrack(long track) {
        Set<String> result = new LinkedHashSet<>(tags(albums.get(id(tracks.get(track), "album_id"))));
        result.addAll(tags(artists.get(artistOfTrack(track))));
        return result;
    }

    /** The tracks' lengths summed, in seconds. */
    private int length(List<Long> trackIds) {
        int length = 0;
        for (long t : trackIds) length += ((Number) tracks.get(t).get("length")).intValue();
        return length;
    }

    private int discs(long album) {
        int discs = 1;
        for (long t : tracksOf(album)) discs = Math.max(discs, volume(t));
        return discs;
    }

    private long album(Matcher m) throws Refusal {
        long id = Long.parseLong(m.group(1));
        if (!albums.containsKey(id)) throw new Refusal(404, "No such album");
        return id;
    }

    private long artist(Matcher m) throws Refusal {
        long id = Long.parseLong(m.group(1));
        if (!artists.containsKey(id)) throw new Refusal(404, "No such artist");
        return id;
    }

    private long knownTrack(String id) throws Refusal {
        long track = Long.parseLong(id);
        if (!tracks.containsKey(track)) throw new Refusal(404, "No such track");
        return track;
    }

    private User user(Matcher m) throws Refusal {
        User u = users.get(lower(m.group(1)));
        if (u == null) throw new Refusal(404, "No such user");
        return u;
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> email.equalsIgnoreCase(u.email)).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------------------------------------
    // Small utilities

    static OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    static Map<String, Object> success() {
        return map("success", true);
    }

    static Map<String, Object> failure(String error) {
        return map("success", false, "error", error);
    }

    /** An ordered JSON object from key, value, key, value... */
    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return new ArrayList<>((List<Map<String, Object>>) m.getOrDefault(key, Collections.emptyList()));
    }

    private static long id(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).longValue();
    }

    private static String text(Map<String, Object> m, String key) {
        return text(m.get(key));
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Ids from a JSON list or a comma-separated parameter. */
    private static List<Long> ids(Object value) {
        List<Long> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) result.add(((Number) o).longValue());
        } else if (value != null) {
            for (String s : value.toString().split(",")) if (!s.trim().isEmpty()) result.add(Long.parseLong(s.trim()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object value) {
        return value == null ? new ArrayList<>() : new ArrayList<>((List<String>) value);
    }

    private static List<String> tags(Map<String, Object> m) {
        return strings(m.get("tags"));
    }

    private static List<Long> known(Map<Long, ?> catalogue, List<Long> ids) {
        return ids.stream().filter(catalogue::containsKey).collect(Collectors.toList());
    }

    private static String join(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String sha1(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
