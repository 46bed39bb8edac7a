/*
 * Reads a chart response into an immutable track list. It checks that the response opens with an
 * object, moves to the "tracks" field, and passes the rest to the inherited track-list parsing.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Track;
import domain.parsers.BareTrackListParser;
import domain.util.TimeProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MyChartsParser extends BareTrackListParser {

    public MyChartsParser(TimeProvider tp) {
        super(true, tp);
    }

    @Override
    public ImmutableList<Track> parse(JsonParser jp) throws ParserException, IOException {
        expect(jp, JsonToken.START_OBJECT);
        findField(jp, "tracks");
        return parseTracks(jp);
    }
}
