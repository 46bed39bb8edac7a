package de.melratix.androidapp.model.api.impl;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class CheckEmailParser extends ApiParser<String> {

  @Override
  public String parse(JsonParser parser) throws ParserException, IOException {
    expect(parser, JsonToken.START_OBJECT);
    findField(parser, "success");
    // An empty text means "success" was true; otherwise the text of the "error" field that
    // follows is returned.
    final String result;
    if(parser.nextBooleanValue()) {
      result = "";
    }
    else {
      findField(parser, "error");
      result = parser.nextTextValue();
    }
    return result;
  }
}
