/*
 * Unwraps an {"albums": [...]} response. parse checks the opening brace and the "albums" field
 * name, then hands the parser to the inherited parseAlbums to read the array.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.Album;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BasicAlbumListParser extends BareAlbumListParser {

  @Override
  public ImmutableList<Album> parse(JsonParser parser) throws ParserException, IOException {
    expect(parser, JsonToken.START_OBJECT);
    expectFieldName(parser, "albums");
    return parseAlbums(parser);
  }
}
