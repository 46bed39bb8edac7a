/*
 * Unwraps an {"artists": ...} response. It checks the opening brace and the "artists" field name,
 * then lets the inherited parseArtists read the value that follows.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Artist;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BasicArtistListParser extends BareArtistListParser {

	  @Override
	  public ImmutableList<Artist> parse(JsonParser parser) throws ParserException, IOException {
	    expect(parser, JsonToken.START_OBJECT);
	    expectFieldName(parser, "artists");  // We get Here "artists"
	    return  parseArtists(parser);
	  }

	}
