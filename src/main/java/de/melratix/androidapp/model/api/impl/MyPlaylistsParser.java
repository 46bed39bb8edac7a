/*
 * Reads a playlist-list response and publishes the track tokens gathered while parsing. parse
 * empties both the published tokens and parsedTokens first, so nothing from an earlier call
 * survives. It then reads the "playlists" field and publishes parsedTokens only after the
 * playlists have parsed.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.Playlist;

import domain.exceptions.ParserException;
import domain.models.TrackToken;
import domain.util.TimeProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class MyPlaylistsParser extends BarePlaylistListParser {

    public MyPlaylistsParser(TimeProvider timeProvider) {
        super(timeProvider);
    }

    @Override
    public ImmutableList<Playlist> parse(JsonParser jp) throws ParserException, IOException {
        setTrackTokens(ImmutableList.<TrackToken>of());
        parsedTokens.clear();
        expect(jp, JsonToken.START_OBJECT);
        expectFieldName(jp, "playlists");
        final ImmutableList<Playlist> playlists = parsePlaylists(jp);
        setTrackTokens(ImmutableList.copyOf(parsedTokens));
        return playlists;
    }

}
