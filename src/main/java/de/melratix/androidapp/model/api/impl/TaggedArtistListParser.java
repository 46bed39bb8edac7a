/*
 * Reads a list of artists from the "results" field of a JSON object. It reuses the inherited
 * parseArtists after moving the parser to that field.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Artist;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TaggedArtistListParser extends BareArtistListParser {
	
	@Override
	public ImmutableList<Artist> parse(JsonParser parser) throws ParserException, IOException {
		expect(parser, JsonToken.START_OBJECT);
		findField(parser, "results");
		
		return parseArtists(parser);
	}
}
