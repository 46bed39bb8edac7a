/*
 * Splits the playlist_ids text lazily on commas, converts each piece with Long.valueOf, and copies
 * the result into an immutable list.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads "playlist_ids", a single comma-separated string, into a list of longs, e.g. "3,17,42"
 * gives [3, 17, 42], and "" (no playlists) gives [].
 */
public class PlaylistIdsParser extends ApiParser<ImmutableList<Long>> {
    /**
     * Empty pieces are dropped, so "3,,17," still gives [3, 17].
     */
    private static final Splitter COMMA_SPLITTER = Splitter.on(',').omitEmptyStrings();
    private static final Function<String, Long> LONG_VALUE_OF_FUNCTION = new Function<String, Long>() {
        @Override
        public Long apply(String input) {
            // Pieces are not trimmed, so "3, 17" fails on " 17" with NumberFormatException.
            return Long.valueOf(input);
        }
    };

    @Override
    public ImmutableList<Long> parse(JsonParser jp) throws ParserException, IOException {
        expect(jp, JsonToken.START_OBJECT);
        expectFieldName(jp, "playlist_ids");
        final String playlistIdsStr = jp.nextTextValue();
        // copyOf forces the lazy transform, so any malformed id throws here, during parse.
        return ImmutableList.copyOf(Iterables.transform(COMMA_SPLITTER.split(playlistIdsStr), LONG_VALUE_OF_FUNCTION));
    }
}
