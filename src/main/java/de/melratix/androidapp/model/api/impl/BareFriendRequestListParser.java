/*
 * Reads a JSON object whose "friendship_requests" array holds objects with an "id" and a nested
 * "user". It collects the user's fields and the request id into eleven parallel static lists, then
 * builds one Fan per username with the request id attached. parse clears the lists and walks the
 * tokens. As each request closes, it pads all eleven lists with BareFriendListParser.padFanLists,
 * and then it runs the builder loop. The lists are public and static, so they are shared across
 * instances and hold the last parse's values until the next call.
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

public class BareFriendRequestListParser extends ApiParser<ImmutableList<Fan>> {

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
		 Fan_Request_Ids.clear();
		// {
		expect(parser, JsonToken.START_OBJECT);
		// "friendship_requests":[{
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			// Steps onto the member's value, which is the array start for "friendship_requests".
			parser.nextToken();
			if ("friendship_requests".equals(fieldName)) {

				// Count of request objects closed so far, used as the target size when padding.
				int requestCount = 0;
				// This call lands on a request member's value or on a request's opening brace. The
				// call after the member checks lands on the next field name or on the request's
				// closing brace. getCurrentName on a value token returns its field name, which is
				// what the checks compare.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					String fieldName2 = parser.getCurrentName();
					//"id"
					if ("id".equals(fieldName2)) {
						// Ids are matched to users by index, so every request must carry at most
						// one id and one user. A missing one is padded with null.
						Fan_Request_Ids.add(parser.getText());
					}
					//"user"
					if ("user".equals(fieldName2)) {
							// For "user", the outer call has already landed on its opening brace.
							// This loop reads name-then-value pairs inside it and stops on its
							// closing brace, so the next outer step reaches the following request
							// member.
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
					// Padding covers Fan_Request_Ids too, so a request without "id" gets null
					// there. For two requests where only the second has an id, the list becomes
					// [null, second id].
					if (parser.nextToken() == JsonToken.END_OBJECT) {
						BareFriendListParser.padFanLists(++requestCount, FanUsernames,
								FanFirstNames, FanLastNames, FanEmails, FanStatus_Messages,
								Fan_Cities, Fan_Countries, Fan_Dob, Fan_Status,
								Fan_Image_50x50s, Fan_Request_Ids);
					}
				}

			}
		}

		List<Fan> fans = new ArrayList<Fan>();

		fans.clear();

		// Each list is read at index x. This works when every request holds each of its fields at
		// most once, because padding then leaves all lists at least as long as FanUsernames.
		for (int x = 0; x < FanUsernames.size(); x++) {
			try {
				fanBuilder.reset();

				// The id is the position plus one, not the request id, which goes to request_id
				// below. A request whose build fails is dropped, and later ones keep their
				// numbers.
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
				fanBuilder.request_id(Fan_Request_Ids.get(x));

				fans.add(fanBuilder.build());
			} catch (BuilderException e) {
				// skip fans that fail to build
			}

		}
		// Only fans that built without error are in the returned list, in array order.
		return ImmutableList.copyOf(fans);
	}
}
