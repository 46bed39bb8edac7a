/*
 * Reads the "genres" array of a response into immutable Genre values, appended in array order. For
 * each element, the shared GenreBuilder is reset and given a default representative artist before
 * the fields are read. "tag", "text" and "artist_id" then set or override builder values, and all
 * other fields are skipped.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.builder.GenreBuilder;
import de.melratix.androidapp.model.domain.BasicPhotoObject;
import de.melratix.androidapp.model.domain.Genre;

import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import images.PhotoObject;
import images.PhotoType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GenreListParser extends ApiParser<ImmutableList<Genre>> {

  /**
   * Default representative for an entry without "artist_id". The same 3913L is the fallback passed
   * to getLong below.
   */
  private static final PhotoObject DEFAULT_REPRESENTATIVE_ARTIST = new BasicPhotoObject(PhotoType.Artist, 3913L);

  private final GenreBuilder genreBuilder = 
      new GenreBuilder();

  @Override
  public ImmutableList<Genre> parse(JsonParser parser) throws ParserException, IOException {
    expect(parser, JsonToken.START_OBJECT);
    findField(parser, "genres");
    expect(parser, JsonToken.START_ARRAY);

    List<Genre> genres = 
        new ArrayList<Genre>();

    while(parser.nextToken() != JsonToken.END_ARRAY) {
      genreBuilder.reset();
      // Set after reset and before the field loop, so an entry without "artist_id" still gets a
      // representative, while a later "artist_id" replaces it.
      genreBuilder.representativeEntity(DEFAULT_REPRESENTATIVE_ARTIST);

      while(parser.nextToken() != JsonToken.END_OBJECT) {
        String field_name = parser.getCurrentName();
        parser.nextToken();

        if ("tag".equals(field_name)) {
          String tag = parser.getText();
          genreBuilder.tag(tag);
        } else if ("text".equals(field_name)) {
          genreBuilder.description(parser.getText());
        } else if ("artist_id".equals(field_name)) {
          // If getLong falls back, the representative gets the same id as the default, but in a
          // new object.
          genreBuilder.representativeEntity(new BasicPhotoObject(PhotoType.Artist, getLong(parser, 3913L)));
        } else {
          parser.skipChildren();
        }
      }

      try {
        genres.add(genreBuilder.build());
      }
      catch(BuilderException ex) {
        // A single invalid genre aborts the whole list with a ParserException.
        throw new ParserException(ex);
      }
    }

    return 
        ImmutableList.copyOf(genres);
  }
}
