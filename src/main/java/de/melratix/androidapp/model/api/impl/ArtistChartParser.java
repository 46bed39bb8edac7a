/*
 * Requires a JSON object, scans forward to its "tracks" field and parses that field with the
 * inherited BareTrackListParser logic, passing true and the TimeProvider to the base constructor.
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

public class ArtistChartParser extends BareTrackListParser {
	public ArtistChartParser(TimeProvider timeProvider) {
		super(true, timeProvider);
	}

	@Override
	public ImmutableList<Track> parse(JsonParser jp) throws ParserException,
			IOException {
		expect(jp, JsonToken.START_OBJECT);
		findField(jp, "tracks");

		return parseTracks(jp);
	}
}
