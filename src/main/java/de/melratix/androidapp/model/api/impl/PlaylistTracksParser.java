/*
 * Reads the items of a single playlist response as tracks. It steps into the "playlist" object,
 * moves to "playlist_items", and passes that to the inherited track-list parsing.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Track;
import domain.parsers.BareTrackListParser2;
import domain.util.TimeProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PlaylistTracksParser extends BareTrackListParser2 {

    public PlaylistTracksParser(TimeProvider tp) {
        super(true, tp);
    }

    @Override
    public ImmutableList<Track> parse(JsonParser jp) throws ParserException, IOException {
        expect(jp, JsonToken.START_OBJECT);
        expectFieldName(jp, "playlist");
        expect(jp, JsonToken.START_OBJECT);
        findField(jp, "playlist_items");
        return parseTracks(jp);
    }
}
