/*
 * Converts a JSON array of track objects into Track models plus one TrackToken per element. The
 * difference from BareTrackListParser is that each track's album artist, year, length and track
 * count are taken from within that track. parseTracks iterates the array. parseTrack resets the
 * shared builders and the album fields, reads fields into them, and hands an "album" object to
 * parseAlbumDetails, which assigns the same album fields. A track with no "album" object therefore
 * gets album values of 0 and null.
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

/**
 * Parser for multiple tracks in a list, reading album details from a nested "album" object
 */
public class BareTrackListParser2 extends ApiParser<ImmutableList<Track>> {

    /**
     * Builders are reused across tracks and reset at the start of each parseTrack call.
     */
    private final TrackBuilder trackBuilder = new TrackBuilder();
    private final TrackTokenBuilder trackTokenBuilder = new TrackTokenBuilder();
    private final ArtistBuilder artistBuilder = new ArtistBuilder();
    private final AlbumBuilder albumBuilder = new AlbumBuilder();

    /**
     * When false, each element yields only a TrackToken and the returned list of tracks is empty.
     */
    private final boolean parseTracks;
    /**
     * Handed to the token builder together with any not_playable_because text.
     */
    private final TimeProvider timeProvider;

    // album details, filled by parseAlbumDetails
    private long albumArtistId;
    /**
     * Unlike in BareTrackListParser, these are cleared per track, so album data never carries over
     * from one track to the next.
     */
    private int albumYear;
    private String albumArtistName;
    private int albumLength;
    private int tracksCount;


    public BareTrackListParser2(boolean parseTracks, TimeProvider timeProvider) {
        this.parseTracks = parseTracks;
        this.timeProvider = timeProvider;
    }

    @Override
    public ImmutableList<Track> parse(JsonParser jp) throws ParserException, IOException {
        return parseTracks(jp);
    }



    public ImmutableList<Track> parseTracks(JsonParser jp) throws ParserException, IOException {
        // Cleared up front so a failed parse leaves an empty token list instead of the previous
        // call's tokens.
        setTrackTokens(ImmutableList.<TrackToken>of());
        expect(jp, JsonToken.START_ARRAY);

        final List<Track> tracks = new ArrayList<>();
        final List<TrackToken> trackTokens = new ArrayList<>();

        // Each iteration starts on a track's START_OBJECT, and parseTrack consumes through its
        // END_OBJECT.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            final Pair<Track, TrackToken> track = parseTrack(jp);
            if (track.first != null)
                tracks.add(track.first);
            // Always added, so tokens line up one-to-one with array elements even when no track
            // was built.
            trackTokens.add(track.second);
        }

        setTrackTokens(ImmutableList.copyOf(trackTokens));

        return ImmutableList.copyOf(tracks);
    }

    private Pair<Track, TrackToken> parseTrack(JsonParser jp) throws IOException, ParserException {
        trackBuilder.reset();
        trackTokenBuilder.reset();
        artistBuilder.reset();
        albumBuilder.reset();
        // Zeroing these starts each track's album at 0 and null; without it, a track with no
        // "album" object would inherit the previous track's album data.
        albumArtistId = 0;
        albumYear = 0;
        albumArtistName = null;
        albumLength = 0;
        tracksCount = 0;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if ("track_id".equals(fieldName)) {
                trackBuilder.id(jp.getLongValue());
                trackTokenBuilder.trackId(jp.getLongValue());
            } else if ("title".equals(fieldName)) {
                trackBuilder.title(jp.getText());
            } else if ("length".equals(fieldName)) {
                trackBuilder.length(getInt(jp, 0));
            } else if ("playings_count".equals(fieldName)) {
                // -1 marks a play count that is not an integer.
                trackBuilder.playingsCount(getInt(jp, -1));
            } else if ("track_number".equals(fieldName)) {
                // Converts 1-based numbering to a 0-based position: 1 becomes 0, and a non-integer
                // value gives -1.
                trackBuilder.albumPosition(getInt(jp, 0) - 1);
            } else if ("volume".equals(fieldName)) {
                // The disc defaults to 1 if the value is not an integer.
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
                // token_expiry is in seconds; multiplying by 1000 gives the milliseconds DateTime
                // expects, so 60 becomes 60,000.
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
                    trackTokenBuilder.expiration(new DateTime(jp.getLongValue() * 1_000));
            } else if ("not_playable_because".equals(fieldName)) {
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
            } else if ("album".equals(fieldName)) {
                // The album values land in fields that are reset at the start of each track.
                // Building happens after the loop, so "album" may appear anywhere in the track.
                if (jp.getCurrentToken() == JsonToken.START_OBJECT)
                    parseAlbumDetails(jp);
            } else {
                // Unrecognised fields are skipped together with any nested object or array.
                jp.skipChildren();
            }
        }

        Track track = null;

        try {
            // With parseTracks off, none of the track, artist or album builders run, so only token
            // data can cause a BuilderException.
            if (parseTracks) {
                // build the real track
                final Artist artist = artistBuilder.build();
                // The album's artist is built from the album fields rather than this track's
                // artist fields, with 0 and null for the last two arguments.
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
            throw new ParserException(e);
        }
    }

    /**
     * Entered with the parser on the album's START_OBJECT, it loops until the matching END_OBJECT
     * and dispatches on field names into the album fields. Names it does not know go to
     * skipChildren.
     */
    public void parseAlbumDetails(JsonParser jp) throws IOException, ParserException {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            if ("artist_id".equals(fieldName)) {
                albumArtistId = getLong(jp, 0);
            } else if ("artist_name".equals(fieldName)) {
                albumArtistName = jp.getText();
            } else if ("length".equals(fieldName)) {
                albumLength = getInt(jp, 0);
            } else if ("released_in".equals(fieldName)) {
                albumYear = getInt(jp, 0);
            } else if ("track_count".equals(fieldName)) {
                tracksCount = getInt(jp, 0);
            } else {
                jp.skipChildren();
            }
        }
    }

}
