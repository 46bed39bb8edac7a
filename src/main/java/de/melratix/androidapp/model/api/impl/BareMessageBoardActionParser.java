/*
 * Reads a JSON object whose "activities" array holds entries with a nested "action_object", a
 * "comment" and a "created_at". It collects the nested user fields and the two activity fields
 * into parallel static lists, then builds one Fan per username with its comment and creation time.
 * parse clears every list and walks the tokens. As each activity closes, it pads the ten user
 * lists plus the comments and creation times with BareFriendListParser.padFanLists, and then it
 * runs the builder loop. The public static lists are shared by every instance and hold the last
 * parse's values until the next call clears them.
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

public class BareMessageBoardActionParser extends ApiParser<ImmutableList<Fan>> {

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
	 * Comments and creation times are matched to fans by index. Every activity must therefore
	 * carry at most one action_object, comment and created_at. A missing one is padded with null.
	 */
	public static Vector<String> Fan_Comments = new Vector<String>();
	public static Vector<String> Fan_Created_Ats = new Vector<String>();
	public static Vector<String> Fan_Request_Ids = new Vector<String>();
	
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
		 Fan_Comments.clear();
		 Fan_Created_Ats.clear();
		 Fan_Request_Ids.clear();
		// {
		expect(parser, JsonToken.START_OBJECT);
		// "activities":[{
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			// Steps onto the member's value, which is the array start for "activities".
			parser.nextToken();
			if ("activities".equals(fieldName)) {

				// Count of activity objects closed so far, used as the padding size.
				int activityCount = 0;
				// This call lands on an activity member's value or on an activity's opening brace.
				// The call after the checks lands on the next field name or on the activity's
				// closing brace.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					String fieldName2 = parser.getCurrentName();
					
					//"action_object":{
					if ("action_object".equals(fieldName2)) {
							// The outer call has already landed on action_object's opening brace.
							// This loop reads name-then-value pairs inside it and stops on its
							// closing brace.
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String fieldName3 = parser.getCurrentName();
								parser.nextToken();
								if ("username".equals(fieldName3)) {
									FanUsernames.add(parser.getText());
								}
								if ("firstname".equals(fieldName3)){
									FanFirstNames.add(parser.getText());
								}
								if ("lastname".equals(fieldName3)){
									FanLastNames.add(parser.getText());
								}
								if ("email".equals(fieldName3)){
									FanEmails.add(parser.getText());
								}
								if ("status_message".equals(fieldName3)){
									FanStatus_Messages.add(parser.getText());
								}
								if ("city".equals(fieldName3)){
									Fan_Cities.add(parser.getText());
								}
								if ("country".equals(fieldName3)){
									Fan_Countries.add(parser.getText());
								}
								if ("date_of_birth".equals(fieldName3)){
									Fan_Dob.add(parser.getText());
								}
								if ("friend_status".equals(fieldName3)){
									Fan_Status.add(parser.getText());
								}
								if ("image_50x50".equals(fieldName3)){
									Fan_Image_50x50s.add(parser.getText());
								}
							}
					}
					else //"comment"
					if ("comment".equals(fieldName2)) {
						// getText reads the value token that the loop header landed on.
						Fan_Comments.add(parser.getText());
					}
					else //"created_at"
					if ("created_at".equals(fieldName2)) {
						Fan_Created_Ats.add(parser.getText());
					}
					// Example: with two activities where the first has no "comment", Fan_Comments
					// is still empty at the first close. Padding adds null, so the second comment
					// lands at index 1, beside the second action_object's user.
					if (parser.nextToken() == JsonToken.END_OBJECT) {
						BareFriendListParser.padFanLists(++activityCount, FanUsernames,
								FanFirstNames, FanLastNames, FanEmails, FanStatus_Messages,
								Fan_Cities, Fan_Countries, Fan_Dob, Fan_Status,
								Fan_Image_50x50s, Fan_Comments, Fan_Created_Ats);
					}
				}

			}
		}

		List<Fan> fans = new ArrayList<Fan>();

		fans.clear();

		// Every list is read at index x, so each must be at least as long as FanUsernames. Padding
		// ensures this when each activity carries each field at most once.
		for (int x = 0; x < FanUsernames.size(); x++) {
			try {
				fanBuilder.reset();

				// The id is a 1-based position, not a field from the data. Activities whose build
				// fails are dropped, and later ones keep their numbers.
				fanBuilder.id(x+1);
				fanBuilder.username(FanUsernames.get(x));//username
				fanBuilder.firstname(FanFirstNames.get(x));
				fanBuilder.lastname(FanLastNames.get(x));
				fanBuilder.email(FanEmails.get(x));
				fanBuilder.status_message(FanStatus_Messages.get(x));
				fanBuilder.city(Fan_Cities.get(x));
				fanBuilder.country(Fan_Countries.get(x));
				fanBuilder.dob(Fan_Dob.get(x));
				fanBuilder.image_50x50(Fan_Image_50x50s.get(x));
				// comment and created_at come from the activity itself rather than from
				// action_object, and they are paired to its user through the shared index.
				fanBuilder.comment(Fan_Comments.get(x));
				fanBuilder.created_at(Fan_Created_Ats.get(x));

				fans.add(fanBuilder.build());
			} catch (BuilderException e) {
				// skip fans that fail to build
			}

		}
		return ImmutableList.copyOf(fans);
	}
}
