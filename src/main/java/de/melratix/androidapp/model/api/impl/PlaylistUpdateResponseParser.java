/*
 * Reads a playlist update response into the affected playlist id, or null when the response
 * reports failure or gives no usable id. Fields are handled in the order findField reaches them. A
 * false "success" ends the parse with null before any id is read.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PlaylistUpdateResponseParser extends ApiParser<Long> {
    private static final ImmutableList<String> POSSIBLE_FIELDS = ImmutableList.of("success", "playlist_id");

    @Override
    public Long parse(JsonParser jp) throws ParserException, IOException {
        expect(jp, JsonToken.START_OBJECT);
        String fieldName = findField(jp, POSSIBLE_FIELDS);
        if (fieldName == null) throw new ParserException(POSSIBLE_FIELDS);
        while (fieldName != null) {
            if ("success".equals(fieldName)) {
                if (!jp.nextBooleanValue()) {
                    return null;
                }
            } else if ("playlist_id".equals(fieldName)) {
                long value = jp.nextLongValue(-1);
                // A missing or non-numeric id comes back from nextLongValue as -1 and is returned
                // as null.
                return (value == -1) ? null : value;
            }
            fieldName = findField(jp, POSSIBLE_FIELDS);
        }
        return null;
    }
}
