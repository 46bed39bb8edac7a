/*
 * Finds "valid" in a JSON object and returns its value. nextBooleanValue yields null when that
 * value is not a JSON boolean.
 */
package de.melratix.androidapp.model.api.impl;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ValidParser extends ApiParser<Boolean>{

	@Override
	public Boolean parse(JsonParser parser) throws ParserException,IOException
	{				
		expect(parser, JsonToken.START_OBJECT);
		findField(parser, "valid");
		
		return parser.nextBooleanValue();
	}
}
