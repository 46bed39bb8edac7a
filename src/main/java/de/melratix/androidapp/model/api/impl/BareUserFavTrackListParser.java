/*
 * Parses a favourites response of the form {"results": [ {...}, ... ]} into a list of track ids
 * taken from each entry's "likeable_id". Ids are first read as text. They are then published to
 * the static TrackId vector while holding its lock, and finally converted to longs for the
 * returned list.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BareUserFavTrackListParser extends ApiParser<ImmutableList<Long>> {
	  
	  public static Vector<String> TrackId = new Vector<String>();
	  
	  @Override
	  public ImmutableList<Long> parse(JsonParser parser) throws ParserException, IOException {
	
		  // Ids are collected in a vector local to this call; the shared static vector is only
		  // replaced as a whole once the array has been read.
		  Vector<String> ids = new Vector<String>();
       expect(parser, JsonToken.START_OBJECT);
	      expectFieldName(parser, "results");
	      expect(parser, JsonToken.START_ARRAY);
	      
	      List<Long> tracks = new ArrayList<Long>();
	      
	      // Outer loop: each token other than END_ARRAY opens one result object, which the inner
	      // loop reads up to its END_OBJECT.
	      while(true) {
	          JsonToken token = parser.nextToken();

	          if (token == JsonToken.END_ARRAY) {
	            break;
	          }

	          while(true) {
	              token = parser.nextToken();

	              if (token == JsonToken.END_OBJECT) {
	                break;
	              }
	                  String field_name = parser.getCurrentName();
	                  // Advances to the value, so getText and skipChildren act on it rather than
	                  // on the field name.
	                  parser.nextToken();

	                  if ("likeable_id".equals(field_name)) {
	                     
	                	  	ids.add(parser.getText()); // new track id                  	  	
	                  } else {
	                     
	                	  parser.skipChildren();
	                  }
	              }
	          }
	   
	    
	    synchronized (TrackId) {
	    	TrackId.clear();
	    	TrackId.addAll(ids);
	    }
	    // Conversion runs after TrackId is replaced. A non-numeric id therefore makes
	    // Long.parseLong throw NumberFormatException to the caller, while TrackId already holds
	    // the new strings.
	    for(int x=0; x<ids.size();x++)
	    {
	    	tracks.add(Long.parseLong(ids.get(x)));        	 
	    }
	    return ImmutableList.copyOf(tracks);
	  }

	}
