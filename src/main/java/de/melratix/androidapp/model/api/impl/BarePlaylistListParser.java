/*
 * Turns a JSON array of playlist objects into an immutable list of Playlist values. parsePlaylists
 * walks the array and hands each element to parsePlaylist. That method resets the shared
 * PlaylistBuilder, copies the known scalar fields into it and delegates "playlist_items" to a
 * BareTrackListParser. The track tokens that sub-parser yields pile up in parsedTokens across
 * every playlist and every call, because nothing here clears the list. Since the builder and the
 * token list are instance fields, concurrent parses on one instance would mix their state.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.domain.Playlist;

import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.models.TrackToken;
import domain.parsers.ApiParser;
import domain.parsers.BareTrackListParser;
import domain.util.TimeProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BarePlaylistListParser extends ApiParser<ImmutableList<Playlist>> {

  protected final PlaylistBuilder playlistBuilder =
      new PlaylistBuilder();

  /**
   * Tokens from every playlist's items are appended here and never removed by this class.
   */
  protected final List<TrackToken> parsedTokens =
      new ArrayList<TrackToken>();

  protected final BareTrackListParser trackListParser;

  public BarePlaylistListParser(TimeProvider timeProvider) { 
    trackListParser =
        new BareTrackListParser(true, timeProvider);
  }

  @Override
  public ImmutableList<Playlist> parse(JsonParser parser)
      throws ParserException, IOException {
    return parsePlaylists(parser);
  }

  protected final ImmutableList<Playlist> parsePlaylists(JsonParser parser) throws IOException, ParserException {
    expect(parser, JsonToken.START_ARRAY);

    List<Playlist> playlists =
        new ArrayList<Playlist>();

    // Each token other than END_ARRAY is treated as the start of a playlist object. parsePlaylist
    // consumes up to its END_OBJECT, so the next nextToken lands on the following element or the
    // array end.
    while(parser.nextToken() != JsonToken.END_ARRAY) {
      try {
        playlists.add(parsePlaylist(parser));
      }
      catch(BuilderException ex) {
        // Builder failures are wrapped, so callers only see ParserException or IOException.
        throw new ParserException(ex);
      }
    }

    return ImmutableList.copyOf(playlists);
  }

  protected final Playlist parsePlaylist(JsonParser parser) throws BuilderException, IOException, ParserException {
    // The builder is reused across elements, so it is reset here to clear the previous playlist's
    // values.
    playlistBuilder.reset();

    while(parser.nextToken() != JsonToken.END_OBJECT) {
      String field_name = parser.getCurrentName();
      // This check runs before advancing, so the track list parser receives the parser still on
      // the field name. That parser must consume the whole items value itself, which is why the
      // loop continues without its own nextToken.
      if ("playlist_items".equals(field_name)) {
        trackListParser.parse(parser);
        parsedTokens.addAll(trackListParser.getParsedTokens());
        continue;
      }

      parser.nextToken();

      if ("id".equals(field_name)) {
        playlistBuilder.id(parser.getLongValue());
      } else if ("title".equals(field_name)) {
        playlistBuilder.title(parser.getText());
      } else if ("username".equals(field_name)) {
        playlistBuilder.username(parser.getText());
      } else if ("playlist_items_count".equals(field_name)) {
        // getInt receives 0 as its default argument for this count, and again for the duration
        // below.
        playlistBuilder.trackCount(getInt(parser, 0));
      } else if ("duration".equals(field_name)) {
        playlistBuilder.length(getInt(parser, 0));
      }
      else {
        // Unknown fields, including nested objects or arrays, are skipped whole. This keeps the
        // END_OBJECT test aligned with this playlist's depth.
        parser.skipChildren();
      }
    }

    return playlistBuilder.build();
  }
}
