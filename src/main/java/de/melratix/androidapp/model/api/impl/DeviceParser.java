package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads the answer to an offline device registration, {"success":bool} with an optional "error"
 * text (for example when the device limit is reached), in either order. Like OfflineDeviceParser
 * it leaves the results in static fields, which each parse sets anew, and returns "success".
 */
public class DeviceParser extends ApiParser<Boolean> {

  private static final ImmutableList<String> FIELDS = ImmutableList.of("success", "error");

  /**
   * 1 when the last answer carried an error text, else 0.
   */
  public static int hasError = 0;
  public static String error;
  public static boolean success;

  @Override
  public Boolean parse(JsonParser parser) throws ParserException, IOException {
    boolean registered = false;
    String errorText = null;
    expect(parser, JsonToken.START_OBJECT);
    String field;
    while ((field = findField(parser, FIELDS)) != null) {
      if ("success".equals(field)) {
        registered = parser.nextToken() == JsonToken.VALUE_TRUE;
      } else {
        errorText = parser.nextTextValue();
      }
      // A value that is an object or an array is passed over whole
      parser.skipChildren();
    }
    hasError = errorText != null ? 1 : 0;
    error = errorText;
    success = registered;
    return registered;
  }
}
