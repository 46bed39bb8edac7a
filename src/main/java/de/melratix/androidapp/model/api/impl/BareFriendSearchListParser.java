/*
 * Reads a JSON object whose "users" array holds one flat object per user, and gathers each known
 * field into ten parallel static lists. It then turns those lists into an immutable list of Fan
 * values by index. parse clears the lists and walks the tokens, padding the lists with
 * BareFriendListParser.padFanLists whenever a user object closes, and then builds the fans. The
 * lists are public and static, so all instances share them, and they keep the last parse's data
 * until the next call.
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

public class BareFriendSearchListParser extends ApiParser<ImmutableList<Fan>> {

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
	
	private final FanBuilder fanBuilder = new FanBuilder();

	@Override
	public ImmutableList<Fan> parse(JsonParser parser) throws ParserException,	IOException {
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
		// "users":[{}]
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			// Moves onto the member's value. For "users" that is the array start.
			parser.nextToken();
			if ("users".equals(fieldName)) {

				// Count of user objects closed so far, passed as the padding size.
				int friendCount = 0;
				// Tokens are read in pairs. This call reaches a value or a user's opening brace,
				// and the call after the checks reaches the next field name or the user's closing
				// brace. getCurrentName on a value token returns its field name, which is why the
				// checks match while getText returns the value. The pairing holds only while
				// values are scalars.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					String fieldName2 = parser.getCurrentName();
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
					// Example: with three users where only the third has "city", Fan_Cities is
					// padded to [null] and then [null, null]. The third city is then appended,
					// giving [null, null, city].
					if (parser.nextToken() == JsonToken.END_OBJECT) {
						BareFriendListParser.padFanLists(++friendCount, FanUsernames,
								FanFirstNames, FanLastNames, FanEmails, FanStatus_Messages,
								Fan_Cities, Fan_Countries, Fan_Dob, Fan_Status,
								Fan_Image_50x50s);
					}
				}

			}
		}

		List<Fan> fans = new ArrayList<Fan>();

		fans.clear();

		// Lists are read at index x for every username. Padding keeps them at least that long,
		// provided each user carries each field at most once.
		for (int x = 0; x < FanUsernames.size(); x++) {
			try {
				fanBuilder.reset();

				// Ids are 1-based positions. A user whose build throws is dropped, and the rest
				// are not renumbered.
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
		return ImmutableList.copyOf(fans);
	}
}
