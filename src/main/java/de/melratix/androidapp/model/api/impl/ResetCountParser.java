/*
 * Reads "count" and "message" from a JSON object into two static fields and always returns true
 * when it completes. Callers read the results from those fields, which all instances share.
 */
package de.melratix.androidapp.model.api.impl;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ResetCountParser extends ApiParser<Boolean>{

	public static String DeviceCount = "";
	public static String Message = "";
	
	@Override
	public Boolean parse(JsonParser parser) throws ParserException, IOException 
	{			
		// Cleared first so that a field missing from this response does not keep a value from an
		// earlier one.
		DeviceCount = "";
		Message = "";
		expect(parser, JsonToken.START_OBJECT);
		
		while (parser.nextToken() == JsonToken.FIELD_NAME) 
		{
			String fieldName = parser.getCurrentName();
			parser.nextToken();
			
			if ("count".equals(fieldName))
			{
				DeviceCount = parser.getText();
			}
			
			if ("message".equals(fieldName))
			{
				Message = parser.getText();
			}
			
		}
		// The outcome is carried only by the static fields; the return value does not vary.
		return true;
	}
}
