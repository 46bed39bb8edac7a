/*
 * Parses one page of an artist's tracks for PagedApiParser, handing each page's JSON to a single
 * BareTrackListParser that is built once with the supplied TimeProvider.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Track;
import domain.parsers.BareTrackListParser;
import domain.util.TimeProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public class ArtistTracksParser extends PagedApiParser<Track> {
	private final BareTrackListParser trackListParser;

	public ArtistTracksParser(TimeProvider timeProvider) {

		trackListParser = new BareTrackListParser(true, timeProvider);
	}

	@Override
	protected ImmutableList<Track> parsePage(JsonParser jp)
			throws ParserException, IOException {
		return trackListParser.parse(jp);
	}

}
