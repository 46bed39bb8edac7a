/*
 * Reads one artist object from a JSON response and returns it as a single-element immutable list.
 * parseArtists checks the opening brace and calls parseArtist exactly once. parseArtist resets the
 * shared ArtistBuilder, copies id, name and albums_count, and skips every other field. Builder
 * failures are rethrown as ParserException.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import domain.builders.ArtistBuilder;
import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.Artist;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BareRadioArtistListParser extends ApiParser<ImmutableList<Artist>> {

  private final ArtistBuilder artistBuilder = 
      new ArtistBuilder();

  @Override
  public ImmutableList<Artist> parse(JsonParser parser) 
      throws ParserException, IOException {
    return parseArtists(parser);
  }

  protected ImmutableList<Artist> parseArtists(JsonParser parser) 
      throws IOException, ParserException {
    expect(parser, JsonToken.START_OBJECT);

    // Holds exactly one artist, because no loop reads further objects.
    List<Artist> albums =
            new ArrayList<Artist>();
    try {
    	  albums.add(parseArtist(parser));
    }
    catch(BuilderException ex) {
      throw new ParserException(ex);
    }
    
    return ImmutableList.copyOf(albums);
  }

  protected Artist parseArtist(JsonParser parser)
     throws IOException, ParserException, BuilderException {
    artistBuilder.reset();

    // The caller has already consumed START_OBJECT, so this loop reads field-name/value pairs
    // until the matching END_OBJECT.
    while(parser.nextToken() != JsonToken.END_OBJECT) {
      String field_name = parser.getCurrentName();
      parser.nextToken();

      if ("id".equals(field_name)) {
        artistBuilder.id(parser.getLongValue());
      } else if ("name".equals(field_name)) {
        artistBuilder.name(parser.getText());
      } else if ("albums_count".equals(field_name)) {
        artistBuilder.albumCount(getInt(parser, 0));
      } else {         
        // Skipping nested values keeps the cursor at this object's depth.
        parser.skipChildren();
      }
    }

    return artistBuilder.build();
  }
}
