/*
 * Reads a JSON object, collects the "id" values found in its "track" member into a static list,
 * and returns them parsed as longs in an immutable list. The static list is shared by all
 * instances and keeps the last call's ids until the next call clears it.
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

/**
 * Class to parse a batch of lastly played Track ids
 * 
 */
public class BarePlayHistoryLastParser extends ApiParser<ImmutableList<Long>> {

	public static Vector<String> PlayHistoryTrackId = new Vector<String>();

	@Override
	public ImmutableList<Long> parse(JsonParser parser)
			throws ParserException, IOException {
		PlayHistoryTrackId.clear();
		// {
		expect(parser, JsonToken.START_OBJECT);
		// "track": {
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			// Steps onto the member's value, so the inner loop starts just inside "track".
			parser.nextToken();
			if ("track".equals(fieldName)) {
				// Reads name-then-value pairs inside "track" and stops at its closing brace.
				while (parser.nextToken() != JsonToken.END_OBJECT) {// Get
																	// the
																	// track
																	// id
					String fieldName2 = parser.getCurrentName();
					parser.nextToken();
					if ("id".equals(fieldName2)) {
						// getText returns the token's text for both string and number values, so
						// "42" and 42 both become "42".
						PlayHistoryTrackId.add(parser.getText());
					}
				}
			}
		}

		List<Long> ids = new ArrayList<Long>();

		for (int x = 0; x < PlayHistoryTrackId.size(); x++) {
			// Long.parseLong throws NumberFormatException for text that is not a whole number, and
			// the exception propagates out of parse.
			ids.add(Long.parseLong(PlayHistoryTrackId.get(x)));
		}

		return ImmutableList.copyOf(ids);
	}
}
