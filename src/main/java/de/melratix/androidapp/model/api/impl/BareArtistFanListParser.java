/*
 * Parses the "fans" array of a JSON object into Fan objects in two phases. First each fan's scalar
 * fields are collected into ten public static Vectors, one per attribute, with padLists filling
 * gaps with null so that every index refers to one fan. Then Fans are rebuilt by index. The
 * vectors are cleared at the start of each parse and are shared by every instance, so after a call
 * they hold the last parse's data.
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

public class BareArtistFanListParser extends ApiParser<ImmutableList<Fan>> {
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
	@SuppressWarnings("unused")
	@Override
	public ImmutableList<Fan> parse(JsonParser jp) throws ParserException, IOException {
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
		
		expect(jp, JsonToken.START_OBJECT);

		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if ("fans".equals(fieldName)) {
				int fanCount = 0;
				// The trailing nextToken steps over each field name, so the body reads value
				// tokens and getCurrentName gives the field that owns them; this pairing relies on
				// each fan being a flat object of scalar fields.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						// fanCount is the number of fans before this one, so padding to it gives a
						// null to any earlier fan that lacked a field. Example: if fan 0 had only
						// username and email, padLists(1) at fan 1's start adds null to the other
						// eight vectors, leaving all ten at size 1.
						padLists(fanCount);
						fanCount++;
					}
					fieldName = jp.getCurrentName();
					if ("username".equals(fieldName)) {
						FanUsernames.add(jp.getText());
					}
					if ("firstname".equals(fieldName)) {
						FanFirstNames.add(jp.getText());
					}
					if ("lastname".equals(fieldName)) {
						FanLastNames.add(jp.getText());
					}
					if ("email".equals(fieldName)) {
						FanEmails.add(jp.getText());
					}
					
					if ("status_message".equals(fieldName)) {
						FanStatus_Messages.add(jp.getText());
					}
					if ("city".equals(fieldName)) {
						Fan_Cities.add(jp.getText());
					}					
					if ("country".equals(fieldName)) {
						Fan_Countries.add(jp.getText());
					}
					if ("date_of_birth".equals(fieldName)) {
						Fan_Dob.add(jp.getText());
					}
					if ("friend_status".equals(fieldName)) {
						Fan_Status.add(jp.getText());
					}
					if ("image_50x50".equals(fieldName)) {
						Fan_Image_50x50s.add(jp.getText());
					}
					
					jp.nextToken();
				}
				// Pads once more after the array so the last fan's missing fields also get null
				// and every vector reaches the fan count.
				padLists(fanCount);
			}
		}
		
		List<Fan> fans = new ArrayList<Fan>();
		fans.clear();
		int x = 0;
		// After padding, FanUsernames has exactly one entry per fan, so it bounds the rebuild.
		while (x < FanUsernames.size()){
			try {
				fanBuilder.reset();
				// Ids are 1-based positions in the response, not values from the JSON.
				fanBuilder.id(x + 1);
				fanBuilder.username(FanUsernames.get(x));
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
			}
			catch (BuilderException e) {
			}
			// A fan whose build fails is left out, while later fans keep their position-based ids,
			// so the result can be shorter than the fan count.
			++x;
		}
		return ImmutableList.copyOf(fans);
	}

	/**
	 * Appends nulls to each attribute vector until it reaches size; vectors already that long are
	 * untouched, so repeated calls with the same size change nothing.
	 */
	private static void padLists(int size) {
		Vector<?>[] lists = { FanUsernames, FanFirstNames, FanLastNames, FanEmails,
				FanStatus_Messages, Fan_Cities, Fan_Countries, Fan_Dob, Fan_Status, Fan_Image_50x50s };
		for (Vector<?> list : lists) {
			while (list.size() < size) {
				list.add(null);
			}
		}
	}
}
