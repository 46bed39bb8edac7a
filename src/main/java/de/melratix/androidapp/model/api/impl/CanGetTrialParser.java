/*
 * Returns the boolean "can_get_trial" flag nested in the response's "user" object, locating each
 * level with findField.
 */
package de.melratix.androidapp.model.api.impl;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class CanGetTrialParser extends ApiParser<Boolean> {

  @Override
  public Boolean parse(JsonParser parser) throws ParserException, IOException {
    expect(parser, JsonToken.START_OBJECT);
    findField(parser, "user");
    expect(parser, JsonToken.START_OBJECT);
    findField(parser, "can_get_trial");
    // Jackson's nextBooleanValue returns null when the next token is not true or false, so the
    // Boolean result can be null.
    return parser.nextBooleanValue();
  }
}
