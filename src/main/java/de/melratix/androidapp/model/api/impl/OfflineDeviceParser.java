/*
 * Reads an offline-device list into public static fields instead of returning it: the count as
 * text, plus parallel vectors of names, identifiers and dates. Each parse clears them first, so
 * they hold only the latest response and are shared by all instances; parse always returns true.
 */
package de.melratix.androidapp.model.api.impl;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.Vector;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class OfflineDeviceParser extends ApiParser<Boolean> {

	public static String DeviceCount = "0";
	public static Vector<String> DeviceNames = new Vector<String>();
	public static Vector<String> DeviceIdentifiers = new Vector<String>();
	public static Vector<String> DeviceDates = new Vector<String>();


	public OfflineDeviceParser() {
	}

	@Override
	public Boolean parse(JsonParser jp) throws ParserException, IOException  {

		//Clear statics
		DeviceCount="0";
		DeviceNames.clear();
		DeviceIdentifiers.clear();
		DeviceDates.clear();

		expect(jp, JsonToken.START_OBJECT);

		while( jp.nextToken() == JsonToken.FIELD_NAME) { 

			//Get fieldname
			String fieldname = jp.getCurrentName();
			jp.nextToken();

			if("count".equals(fieldname)) {
				DeviceCount=jp.getText();
			}

			if("devices".equals(fieldname)) {
			    // Each pass checks one token and the trailing nextToken skips the next, so inside
			    // each device object the checks land on value tokens, whose current name is their
			    // field.
			    while (jp.nextToken() != JsonToken.END_ARRAY) {
				String Fieldname = jp.getCurrentName();

				if("device_name".equals(Fieldname)) {
					DeviceNames.add(jp.getText());
				}
				
				if("device_identifier".equals(Fieldname)) {
					DeviceIdentifiers.add(jp.getText());
				}
				
				if("updated_at".equals(Fieldname)) {
					// Keeps the text before the first "T", e.g. "YYYY-MM-DDThh:mm:ss" becomes
					// "YYYY-MM-DD"; a value without "T" makes substring throw.
					DeviceDates.add(jp.getText().substring(0,jp.getText().indexOf("T")));
				}
				
				jp.nextToken();
			    }
			}
		}

		return true;
	}

}
