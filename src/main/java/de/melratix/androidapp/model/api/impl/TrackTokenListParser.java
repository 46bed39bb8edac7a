/*
 * Extracts only the track tokens from a JSON object's "tracks" field. It delegates to a
 * BareTrackListParser created once per instance. The tokens are taken from that parser after
 * parseTracks runs and are also published through this parser's setTrackTokens.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.TrackToken;
import domain.parsers.ApiParser;
import domain.parsers.BareTrackListParser;
import domain.util.TimeProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TrackTokenListParser extends ApiParser<ImmutableList<TrackToken>> {
	
	/**
	 * Reused by every parse call on this instance. getParsedTokens is read only after parseTracks,
	 * so the tokens belong to the tracks just parsed.
	 */
	private final BareTrackListParser trackListParser;
	
	public TrackTokenListParser(TimeProvider timeProvider) {
		trackListParser = new BareTrackListParser(false, timeProvider);
	}
	
	@Override
	public ImmutableList<TrackToken> parse(JsonParser parser) throws ParserException, IOException {
		expect(parser, JsonToken.START_OBJECT);
		
		findField(parser, "tracks");
		trackListParser.parseTracks(parser);
		
		ImmutableList<TrackToken> parsedTokens = trackListParser.getParsedTokens();
		setTrackTokens(parsedTokens);
		return parsedTokens;
	}
}
