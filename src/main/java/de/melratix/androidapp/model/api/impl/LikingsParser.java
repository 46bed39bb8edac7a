package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads one page of likings, {"results":[{"likeable_id":num,...}],"result_set":{...}}, into the
 * liked entities' ids, in order. Other keys of an entry are skipped.
 */
public class LikingsParser extends PagedApiParser<Long> {

  @Override
  protected ImmutableList<Long> parsePage(JsonParser jp) throws ParserException, IOException {
    expect(jp, JsonToken.START_ARRAY);
    ImmutableList.Builder<Long> ids = ImmutableList.builder();
    while (jp.nextToken() == JsonToken.START_OBJECT) {
      findField(jp, "likeable_id");
      jp.nextToken();
      // A number or its text; anything else throws NumberFormatException
      ids.add(Long.parseLong(jp.getText()));
      // Skip the rest of the entry
      while (jp.nextToken() == JsonToken.FIELD_NAME) {
        jp.nextToken();
        jp.skipChildren();
      }
    }
    return ids.build();
  }
}
