/*
 * Reads a JSON object, collects the fields of its "user" member into ten parallel static string
 * lists, and then turns those lists into an immutable list of Fan values, one per index. parse
 * clears every list first, then walks the token stream, then runs the builder loop. The lists are
 * public and static, so all instances share them, and they keep the last parse's values until the
 * next call clears them.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.builders.FanBuilder;
import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Fan;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BareFanParser extends ApiParser<ImmutableList<Fan>> {

	public static Vector<String> FanUsernames = new Vector<String>();
	public static Vector<String> FanFirstNames = new Vector<String>();
	public static Vector<String> FanLastNames = new Vector<String>();
	public static Vector<String> FanEmails = new Vector<String>();
	public static Vector<String> FanStatus_Messages = new Vector<String>();
	public static Vector<String> Fan_Cities = new Vector<String>();
	public static Vector<String> Fan_Countries = new Vector<String>();
	public static Vector<String> Fan_Dob = new Vector<String>();
	public static Vector<String> Fan_Status = new Vector<String>();
	public static Vector<String> Fan_Image_50x50s = new Vector<String>();
	
	/**
	 * One builder is kept per parser and reused for every fan in every call.
	 */
	private final FanBuilder fanBuilder = new FanBuilder();

	@Override
	public ImmutableList<Fan> parse(JsonParser parser) throws ParserException, IOException {
		 FanUsernames.clear();
		 FanFirstNames.clear();
		 FanLastNames.clear();
		 FanEmails.clear();
		 FanStatus_Messages.clear();
		 Fan_Cities.clear();
		 Fan_Countries.clear();
		 Fan_Dob.clear();
		 Fan_Status.clear();
		 Fan_Image_50x50s.clear();
		// {
		expect(parser, JsonToken.START_OBJECT);
		// "user":{
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			// Moves from the field name to its value, so the "user" check and skipChildren act on
			// the value token.
			parser.nextToken();
			if ("user".equals(fieldName)) {

				// Each pass reads one field name and then steps to its value. The loop ends at the
				// closing brace of "user", which leaves the outer loop ready to read the next
				// top-level field.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldName2 = parser.getCurrentName();
					parser.nextToken();
					if ("username".equals(fieldName2)) {
						FanUsernames.add(parser.getText());
					}
					if ("firstname".equals(fieldName2)){
						FanFirstNames.add(parser.getText());
					}
					if ("lastname".equals(fieldName2)){
						FanLastNames.add(parser.getText());
					}
					if ("email".equals(fieldName2)){
						FanEmails.add(parser.getText());
					}
					if ("status_message".equals(fieldName2)){
						FanStatus_Messages.add(parser.getText());
					}
					if ("city".equals(fieldName2)){
						Fan_Cities.add(parser.getText());
					}
					if ("country".equals(fieldName2)){
						Fan_Countries.add(parser.getText());
					}
					if ("date_of_birth".equals(fieldName2)){
						Fan_Dob.add(parser.getText());
					}
					if ("friend_status".equals(fieldName2)){
						Fan_Status.add(parser.getText());
					}
					if ("image_50x50".equals(fieldName2)){
						Fan_Image_50x50s.add(parser.getText());
					}
					
				}

			} else {
				// Skips a nested object or array whole, so its inner field names are not read as
				// top-level ones. For a scalar value this does nothing.
				parser.skipChildren();
			}
		}

		List<Fan> fans = new ArrayList<Fan>();

		fans.clear();

		// FanUsernames sets the count, and every other list is read at the same index, so each
		// must hold at least that many entries. With no "username" field the result is empty.
		for (int x = 0; x < FanUsernames.size(); x++) {
			try {
				// reset comes before the setters because the builder field carries over from the
				// previous fan and the previous call.
				fanBuilder.reset();

				// Ids follow list position starting at 1. A fan that fails to build leaves a gap:
				// if index 1 fails, the result holds ids 1 and 3.
				fanBuilder.id(x+1);
				fanBuilder.username(FanUsernames.get(x));//username
				fanBuilder.firstname(FanFirstNames.get(x));
				fanBuilder.lastname(FanLastNames.get(x));
				fanBuilder.email(FanEmails.get(x));
				fanBuilder.status_message(FanStatus_Messages.get(x));
				fanBuilder.city(Fan_Cities.get(x));
				fanBuilder.country(Fan_Countries.get(x));
				fanBuilder.dob(Fan_Dob.get(x));
				fanBuilder.status(Fan_Status.get(x));
				fanBuilder.image_50x50(Fan_Image_50x50s.get(x));

				fans.add(fanBuilder.build());
			} catch (BuilderException e) {
				// skip fans that fail to build
			}

		}
		// copyOf hands callers a list they cannot change, apart from the reused scratch list.
		return ImmutableList.copyOf(fans);
	}
}
