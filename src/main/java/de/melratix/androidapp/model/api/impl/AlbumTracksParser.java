/*
 * Extracts the track list from a JSON object whose first field must be "album". The inherited
 * parseAlbumDetails consumes that album object. The parser then scans forward to the "tracks"
 * field and hands the rest to the inherited parseTracks.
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

public class AlbumTracksParser extends BareTrackListParser {
	public AlbumTracksParser(TimeProvider timeProvider) {
		super(true, timeProvider);
	}

	@Override
	public ImmutableList<Track> parse(JsonParser jp) throws ParserException,
			IOException {
		expect(jp, JsonToken.START_OBJECT);
		expectFieldName(jp, "album");
		expect(jp, JsonToken.START_OBJECT);
		parseAlbumDetails(jp);
		findField(jp, "tracks");

		return parseTracks(jp);
	}
}
