/*
 * Turns a playlist-details response into a map from entity kind to lists of tracks, albums and
 * artists, and records one track token per item through setTrackTokens. parse walks down to
 * playlist.playlist_items, and parseItems reads each item object with four builders that are reset
 * before every item. Because the builders are instance fields, one instance must not run two
 * parses at once. The artist is built first because album and track both link to it, and the album
 * is built before the track for the same reason.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import domain.builders.AlbumBuilder;
import domain.builders.ArtistBuilder;
import domain.builders.TrackBuilder;
import domain.builders.TrackTokenBuilder;
import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;
import domain.parsers.ApiParser;
import domain.util.TimeProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;

public class MyPlaylistsDetailsParser extends ApiParser<ImmutableMap<Entity, ImmutableList<? extends EntityObject>>> {

    private final TrackBuilder trackBuilder = new TrackBuilder();
    private final ArtistBuilder artistBuilder = new ArtistBuilder();
    private final AlbumBuilder albumBuilder = new AlbumBuilder();
    private final TrackTokenBuilder trackTokenBuilder = new TrackTokenBuilder();
    private final TimeProvider timeProvider;

    public MyPlaylistsDetailsParser(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    public ImmutableMap<Entity, ImmutableList<? extends EntityObject>> parse(JsonParser jp)
            throws ParserException, IOException {
        // Tokens are cleared before any reading, so if parsing throws, callers see an empty token
        // list rather than one left from a previous call.
        setTrackTokens(ImmutableList.<TrackToken>of());
        expect(jp, JsonToken.START_OBJECT);
        expectFieldName(jp, "playlist");
        expect(jp, JsonToken.START_OBJECT);
        findField(jp, "playlist_items");
        return parseItems(jp);
    }

    private ImmutableMap<Entity, ImmutableList<? extends EntityObject>> parseItems(JsonParser jp)
            throws ParserException, IOException {
        expect(jp, JsonToken.START_ARRAY);
        final List<Track> tracks = new ArrayList<Track>();
        final Set<Album> albums = new HashSet<Album>();
        final Set<Artist> artists = new HashSet<Artist>();
        final List<TrackToken> tokens = new ArrayList<TrackToken>();

        // Each pass reads one playlist item; the loop stops at the first token that is not an
        // object start, normally the array's END_ARRAY.
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            // Builders are reused across items, so resetting here keeps fields of the previous
            // item, such as an optional version or token, from carrying over.
            trackBuilder.reset();
            artistBuilder.reset();
            albumBuilder.reset();
            trackTokenBuilder.reset();
            // nextValue passes over field-name tokens and stops on values, so getCurrentName
            // yields the field that owns the current value; the loop ends at the item's own
            // END_OBJECT.
            while (jp.nextValue() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if ("track_id".equals(fieldName)) {
                    trackBuilder.id(jp.getLongValue());
                    trackTokenBuilder.trackId(jp.getLongValue());
                } else if ("title".equals(fieldName)) {
                    trackBuilder.title(jp.getText());
                } else if ("length".equals(fieldName)) {
                    trackBuilder.length(getInt(jp, 0));
                } else if ("track_number".equals(fieldName)) {
                    trackBuilder.albumPosition(getInt(jp, 0));
                } else if ("volume".equals(fieldName)) {
                    // volume is read with 1 as getInt's second argument, where length and
                    // track_number pass 0.
                    trackBuilder.albumDisc(getInt(jp, 1));
                } else if ("version_title".equals(fieldName)) {
                    // An explicit JSON null clears the version instead of storing the text "null".
                    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                        trackBuilder.version(null);
                    }
                    else {
                        trackBuilder.version(jp.getText());
                    }
                } else if ("token".equals(fieldName)) {
                    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        trackTokenBuilder.token(jp.getText());
                    }
                } else if ("quality".equals(fieldName)) {
                    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        trackBuilder.quality(jp.getText());
                    }
                } else if ("token_expiry".equals(fieldName)) {
                    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        // Expiry arrives in seconds and DateTime takes milliseconds, e.g. 1500
                        // becomes 1500000 ms; a null expiry leaves the builder untouched.
                        trackTokenBuilder.expiration(new DateTime(jp.getLongValue() * 1000L));
                    }
                } else if ("not_playable_because".equals(fieldName)) {
                    if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        trackTokenBuilder.notPlayableBecause(jp.getText(), timeProvider);
                    }
                } else if ("cdn_clip_d".equals(fieldName)) {
                    trackTokenBuilder.cdnClip(jp.getText());
                } else if ("artist_id".equals(fieldName)) {
                    artistBuilder.id(jp.getLongValue());
                } else if ("artist_name".equals(fieldName)) {
                    artistBuilder.name(jp.getText());
                } else if ("album_title".equals(fieldName)) {
                    albumBuilder.title(jp.getText());
                } else if ("product_id".equals(fieldName)) {
                    albumBuilder.id(jp.getLongValue());
                } else if ("album".equals(fieldName)) {
                    // The album value is a nested object; parseTrackCount consumes it up to its
                    // closing brace so the item loop resumes on the next item field.
                    parseTrackCount(jp);
                } else {
                    // Unknown fields are skipped whole, including nested objects or arrays, which
                    // keeps the loop aligned on the item's fields.
                    jp.skipChildren();
                }
            }

            final Artist artist;
            final Album album;
            final Track track;
            final TrackToken trackToken;
            try {
                artist = artistBuilder.build();
                albumBuilder.artist(artist);
                trackBuilder.artist(artist);
                album = albumBuilder.build();
                trackBuilder.album(album);
                track = trackBuilder.build();
                trackToken = trackTokenBuilder.build();
            } catch (BuilderException e) {
                // A builder failure on any item aborts the whole parse, so no partial map or token
                // list is produced.
                throw new ParserException(e);
            }

            tracks.add(track);
            // The sets collapse repeated artists and albums, judged by their equals and hashCode,
            // so an album shared by several items is returned once and not in response order.
            artists.add(artist);
            albums.add(album);
            tokens.add(trackToken);
        }

        // The enum map keeps keys in Entity declaration order before it is copied into the
        // immutable map.
        final Map<Entity, ImmutableList<? extends EntityObject>> items = Maps.newEnumMap(Entity.class);
        items.put(Entity.Track, ImmutableList.copyOf(tracks));
        items.put(Entity.Album, ImmutableList.copyOf(albums));
        items.put(Entity.Artist, ImmutableList.copyOf(artists));
        // Tokens are published only after every item has parsed, in the same order as the track
        // list.
        setTrackTokens(ImmutableList.copyOf(tokens));
        return ImmutableMap.copyOf(items);
    }

    /**
     * Walks the nested album object token by token until its END_OBJECT and takes only
     * track_count; skipChildren jumps over inner objects or arrays so their END_OBJECT cannot end
     * the walk early.
     */
    private void parseTrackCount(JsonParser parser) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if ("track_count".equals(fieldName)) {
                albumBuilder.trackCount(getInt(parser, 0));
            } else {
                parser.skipChildren();
            }
        }

    }
}
