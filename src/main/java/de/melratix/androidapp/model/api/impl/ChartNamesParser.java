package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads {"charts":[{"name":str,...},...]} into the chart names, in order; a name is the path
 * segment of /api/discover/charts/{name}.json. Other keys are skipped.
 */
public class ChartNamesParser extends ApiParser<ImmutableList<String>> {

  @Override
  public ImmutableList<String> parse(JsonParser jp) throws ParserException, IOException {
    expect(jp, JsonToken.START_OBJECT);
    findField(jp, "charts");
    expect(jp, JsonToken.START_ARRAY);
    ImmutableList.Builder<String> names = ImmutableList.builder();
    while (jp.nextToken() == JsonToken.START_OBJECT) {
      findField(jp, "name");
      names.add(jp.nextTextValue());
      // Skip the rest of the chart
      while (jp.nextToken() == JsonToken.FIELD_NAME) {
        jp.nextToken();
        jp.skipChildren();
      }
    }
    return names.build();
  }
}
