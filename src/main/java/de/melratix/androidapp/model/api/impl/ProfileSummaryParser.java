/*
 * Builds a list of profile counters as strings from a JSON object. Inside the nested "count"
 * object, the text of each of six known counters is appended in the order the keys appear in the
 * input. A top-level "profile_image_rejected" boolean adds "1" or "0" at the point it is met. For
 * example, {"count":{"friends":3,"playlists":5},"profile_image_rejected":true} yields
 * ["3","5","1"].
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.Vector;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ProfileSummaryParser extends ApiParser<ImmutableList<String>>{

	/**
	 * Lives as long as the instance and is never cleared, so each parse appends to it and returns
	 * a copy of everything appended so far.
	 */
	Vector<String> Ints = new Vector<String>();
	
	@Override
	public ImmutableList<String> parse(JsonParser parser) throws ParserException, IOException 
	{		
		expect(parser, JsonToken.START_OBJECT);

		while (parser.nextToken() == JsonToken.FIELD_NAME) 
		{
			String fieldName = parser.getCurrentName();
			parser.nextToken();

			if ("count".equals(fieldName))
			{
				// The nextToken above left the parser on the count object's START_OBJECT; each
				// pass reads one key, then steps onto its value.
				while (parser.nextToken() != JsonToken.END_OBJECT) 
				{
					String countFieldName = parser.getCurrentName();
					parser.nextToken();
					if("pending_friend_requests".equals(countFieldName))
						Ints.add(parser.getText());
					if("friends".equals(countFieldName))
						Ints.add(parser.getText());
					if("playlists".equals(countFieldName))
						Ints.add(parser.getText());
					if("favorite_artists".equals(countFieldName))
						Ints.add(parser.getText());
					if("favorite_albums".equals(countFieldName))
						Ints.add(parser.getText());
					if("favorite_tracks".equals(countFieldName))
						Ints.add(parser.getText());
				}
			}
			
			if ("profile_image_rejected".equals(fieldName))
			{
				if(parser.getBooleanValue())
					Ints.add("1");
				else
					Ints.add("0");
			}
		}
		
		// The copy lets later appends to Ints leave an already returned list unchanged.
		return ImmutableList.copyOf(Ints);
	}
}
