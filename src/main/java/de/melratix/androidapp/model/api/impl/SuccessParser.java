package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads {"success":bool} and an optional "error" text, in either order. The result is "success"
 * (false when it is missing); the error goes into the static fields, which each parse sets anew.
 */
public class SuccessParser extends ApiParser<Boolean> {

  private static final ImmutableList<String> FIELDS = ImmutableList.of("success", "error");

  /**
   * 1 when the last answer carried an error text, else 0.
   */
  public static int hasError = 0;
  public static String error;

  @Override
  public Boolean parse(JsonParser parser) throws ParserException, IOException {
    boolean success = false;
    String errorText = null;
    expect(parser, JsonToken.START_OBJECT);
    String field;
    while ((field = findField(parser, FIELDS)) != null) {
      if ("success".equals(field)) {
        success = parser.nextToken() == JsonToken.VALUE_TRUE;
      } else {
        errorText = parser.nextTextValue();
      }
      // A value that is an object or an array is passed over whole
      parser.skipChildren();
    }
    hasError = errorText != null ? 1 : 0;
    error = errorText;
    return success;
  }
}
