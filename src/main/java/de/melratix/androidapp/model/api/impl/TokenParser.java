/*
 * Extracts "access_token" from a JSON object, skipping every other field. It throws a
 * ParserException when the token is absent.
 */
package de.melratix.androidapp.model.api.impl;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TokenParser extends ApiParser<String>{

	@Override
	public String parse(JsonParser parser) throws ParserException, IOException{
		String token = null;
		
		expect(parser, JsonToken.START_OBJECT);

		while (parser.nextToken() == JsonToken.FIELD_NAME) 
		{
			String fieldName = parser.getCurrentName();
			parser.nextToken();
			
			if ("access_token".equals(fieldName))
			{
				token = parser.getText();
			}
			else
			{
				// Skips nested objects or arrays whole, so the loop always sees the next top-level
				// key.
				parser.skipChildren();
			}
		}
		
		if(token != null)
		{
			return token;
		}
		else
		{
			throw new ParserException("Melratix token not received on FB login.");
		}
	}
}
