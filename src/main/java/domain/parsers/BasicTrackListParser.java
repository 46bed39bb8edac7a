/*
 * Reads a response object whose first field must be "tracks" and returns that array as fully built
 * tracks, because the parent is always created with parseTracks set to true.
 */
package domain.parsers;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Track;
import domain.util.TimeProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BasicTrackListParser extends BareTrackListParser2 {

    public BasicTrackListParser(TimeProvider timeProvider) {
        super(true, timeProvider);
    }

    @Override
    public ImmutableList<Track> parse(JsonParser jp) throws ParserException, IOException {
        // Parsing stops at the array's END_ARRAY; the enclosing object's remaining fields are left
        // unread.
        expect(jp, JsonToken.START_OBJECT);
        expectFieldName(jp, "tracks");
        return parseTracks(jp);
    }

}
