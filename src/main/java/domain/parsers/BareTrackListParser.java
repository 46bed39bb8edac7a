/*
 * Turns a JSON array of flat track objects into Track models and a matching list of TrackToken
 * objects. parseTracks walks the array and calls parseTrack once per element. parseTrack fills
 * four reused builders from known field names and, when the parseTracks flag is set, builds the
 * Track with its artist and album. Album artist, year, length and track count come not from the
 * track objects but from fields set by parseAlbumDetails. That call must run before parseTracks,
 * or these values stay 0 or null.
 */
package domain.parsers;

import android.util.Pair;

import com.google.common.collect.ImmutableList;

import domain.builders.AlbumBuilder;
import domain.builders.ArtistBuilder;
import domain.builders.TrackBuilder;
import domain.builders.TrackTokenBuilder;
import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Artist;
import domain.models.Track;
import domain.models.TrackToken;
import domain.util.TimeProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;

public class BareTrackListParser extends ApiParser<ImmutableList<Track>> {

    /**
     * The builders are shared fields reused for every track, which is why parseTrack resets all
     * four before reading.
     */
    private final TrackBuilder trackBuilder = new TrackBuilder();
    private final TrackTokenBuilder trackTokenBuilder = new TrackTokenBuilder();
    private final ArtistBuilder artistBuilder = new ArtistBuilder();
    private final AlbumBuilder albumBuilder = new AlbumBuilder();

    /**
     * When false, only TrackToken objects are built and the returned track list is empty.
     */
    private final boolean parseTracks;
    private final TimeProvider timeProvider;

    // album details, filled by parseAlbumDetails
    private long albumArtistId;
    /**
     * parseTrack never resets these album fields, so every track parsed after one
     * parseAlbumDetails call shares the same album values.
     */
    private int albumYear;
    private String albumArtistName;
    private int albumLength;
    private int tracksCount;


    public BareTrackListParser(boolean parseTracks, TimeProvider timeProvider) {
        this.parseTracks = parseTracks;
        this.timeProvider = timeProvider;
    }

    @Override
    public ImmutableList<Track> parse(JsonParser jp) throws ParserException, IOException {
        return parseTracks(jp);
    }



    public ImmutableList<Track> parseTracks(JsonParser jp) throws ParserException, IOException {
        // Clearing first means that if parsing throws part-way, getParsedTokens returns an empty
        // list rather than the previous call's tokens.
        setTrackTokens(ImmutableList.<TrackToken>of());
        // The parser must sit just before the array, so that the next token is START_ARRAY.
        expect(jp, JsonToken.START_ARRAY);

        final List<Track> tracks = new ArrayList<>();
        final List<TrackToken> trackTokens = new ArrayList<>();

        // Each nextToken here lands on a track's START_OBJECT, which parseTrack reads up to its
        // END_OBJECT; the loop stops on the array's END_ARRAY.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            final Pair<Track, TrackToken> track = parseTrack(jp);
            if (track.first != null)
                tracks.add(track.first);
            // Added even when the track is null, so token i always belongs to element i of the
            // JSON array.
            trackTokens.add(track.second);
        }

        // Stored only after the whole array is read, so callers see the new tokens only when the
        // parse succeeds.
        setTrackTokens(ImmutableList.copyOf(trackTokens));

        return ImmutableList.copyOf(tracks);
    }

    private Pair<Track, TrackToken> parseTrack(JsonParser jp) throws IOException, ParserException {
        // Resetting clears values left by the previous track; without it, a field absent from this
        // object would keep the earlier track's value.
        trackBuilder.reset();
        trackTokenBuilder.reset();
        artistBuilder.reset();
        albumBuilder.reset();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            // After this step the current token is the value; a nested object or array is left on
            // its start token for skipChildren to pass over.
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if ("track_id".equals(fieldName)) {
                trackBuilder.id(jp.getLongValue());
                trackTokenBuilder.trackId(jp.getLongValue());
            } else if ("title".equals(fieldName)) {
                trackBuilder.title(jp.getText());
            } else if ("length".equals(fieldName)) {
                trackBuilder.length(getInt(jp, 0));
            } else if ("playings_count".equals(fieldName)) {
                trackBuilder.playingsCount(getInt(jp, -1));
            } else if ("length".equals(fieldName)) {
                trackBuilder.length(getInt(jp, 0));
            } else if ("track_number".equals(fieldName)) {
                // The JSON number is 1-based and the builder takes a 0-based position:
                // track_number 3 becomes 2, and a non-integer value such as null becomes -1.
                trackBuilder.albumPosition(getInt(jp, 0) - 1);
            } else if ("volume".equals(fieldName)) {
                // The disc defaults to 1 when the value is not an integer.
                trackBuilder.albumDisc(getInt(jp, 1));
            } else if ("version_title".equals(fieldName)) {
                if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
                    trackBuilder.version(null);
                else
                    trackBuilder.version(jp.getText());
            } else if ("token".equals(fieldName)) {
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                    trackTokenBuilder.token(jp.getText());
            } else if ("quality".equals(fieldName)) {
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                    trackBuilder.quality(jp.getText());
            } else if ("token_expiry".equals(fieldName)) {
                // The expiry arrives in seconds and DateTime takes milliseconds, so 1700 becomes
                // 1,700,000; a JSON null leaves the expiration unset.
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                    trackTokenBuilder.expiration(new DateTime(jp.getLongValue() * 1_000));
            } else if ("not_playable_because".equals(fieldName)) {
                // The time provider is passed along with the reason text; a JSON null leaves the
                // token builder without a reason.
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                    trackTokenBuilder.notPlayableBecause(jp.getText(), timeProvider);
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
            } else {
                // Unknown fields are skipped whole, including nested objects or arrays, so the
                // loop stays on this track's own fields.
                jp.skipChildren();
            }
        }

        Track track = null;

        try {
            // When tracks are not wanted, only the token is built, so bad track, artist or album
            // data cannot fail a token-only parse.
            if (parseTracks) {
                // build the real track
                final Artist artist = artistBuilder.build();
                // The album's artist comes from the album fields, not from this track's artist_id
                // and artist_name; the last two constructor arguments are fixed at 0 and null.
                albumBuilder.artist(new Artist(albumArtistId, albumArtistName, 0, null));
                albumBuilder.year(albumYear);
                albumBuilder.length(albumLength);
                albumBuilder.trackCount(tracksCount);
                trackBuilder.artist(artist);
                trackBuilder.album(albumBuilder.build());

                track = trackBuilder.build();
            }

            return new Pair<>(track, trackTokenBuilder.build());
        } catch (BuilderException e) {
            // Builder validation failures are rethrown as ParserException, so callers handle a
            // single parse error type.
            throw new ParserException(e);
        }
    }

    /**
     * Reads five album fields with findField, which skips other fields and throws ParserException
     * if a name is not found before the object ends. Because the scan only moves forward, the
     * fields must appear in this order: artist_id, artist_name, length, released_in, tracks_count.
     */
    public void parseAlbumDetails(JsonParser jp) throws IOException, ParserException {
        findField(jp, "artist_id");
        // findField stops on the field name, so this nextToken moves onto the value before it is
        // read.
        jp.nextToken();
        albumArtistId = getLong(jp, 0);

        findField(jp, "artist_name");
        jp.nextToken();
        albumArtistName = jp.getText();

        findField(jp, "length");
        jp.nextToken();
        albumLength = getInt(jp, 0);

        findField(jp, "released_in");
        jp.nextToken();
        albumYear = getInt(jp, 0);

        findField(jp, "tracks_count");
        jp.nextToken();
        tracksCount = getInt(jp, 0);
    }

}
