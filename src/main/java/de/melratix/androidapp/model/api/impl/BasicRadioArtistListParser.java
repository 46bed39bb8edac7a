/*
 * Reads the "artist" member of a response object. findField is called with that name, and the
 * inherited parseArtists then expects an artist object and returns it as a one-element list.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Artist;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BasicRadioArtistListParser extends BareRadioArtistListParser {
	
	@Override
	 public ImmutableList<Artist> parse(JsonParser parser) throws ParserException, IOException {
	    expect(parser, JsonToken.START_OBJECT);		   
	    findField(parser, "artist"); // We get Here "artist"	    
	    return  parseArtists(parser);
	}
	  	  
}
