/*
 * Reads the "user" object of a session response into a CurrentSession through a
 * CurrentSessionBuilder. Refresh intervals become Joda Seconds, update timestamps are parsed with
 * the injected formatter, and flags and identifiers are copied as booleans or text. Unknown fields
 * are skipped whole. The builder is an instance field that is never reset here. So when a later
 * response omits a field, the value set by an earlier parse stays in place.
 */
package de.melratix.androidapp.model.api.impl;

import de.melratix.androidapp.model.builder.CurrentSessionBuilder;
import de.melratix.androidapp.model.domain.CurrentSession;

import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormatter;

public class CurrentSessionParser extends ApiParser<CurrentSession> {

  private final CurrentSessionBuilder builder =
      new CurrentSessionBuilder();

  private final DateTimeFormatter dateTimeFormatter;

  public CurrentSessionParser(DateTimeFormatter dateTimeFormatter) {
    this.dateTimeFormatter = dateTimeFormatter;
  }

  @Override
  public CurrentSession parse(JsonParser parser) throws ParserException, IOException {
    expect(parser, JsonToken.START_OBJECT);
    findField(parser, "user");
    expect(parser, JsonToken.START_OBJECT);

    // Reads field-name/value pairs of the user object until its END_OBJECT. Any fields after that
    // object are left unread.
    while(parser.nextToken() != JsonToken.END_OBJECT) {
      String field_name = parser.getCurrentName();
      parser.nextToken();

      if ("mobile_refresh_current".equals(field_name)) {
        // 120 is passed as getInt's default here, as for the other two refresh intervals. A
        // fallback therefore gives Seconds.seconds(120).
        builder.refreshCurrentInterval(Seconds.seconds(getInt(parser, 120)));
      } else if ("current_device_or_application_session".equals(field_name)) {
        builder.sessionIdentifier(parser.getText());
      } else if ("current_device_or_application".equals(field_name)) {
        builder.deviceOrApplication(parser.getText());
      } else if ("playlists_updated".equals(field_name)) {
        final DateTime value;
        // A JSON null timestamp maps to Util.LONG_AGO instead of going to the formatter, which
        // would otherwise receive the text of a null token.
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
          value = Util.LONG_AGO;
        }
        else {
          value = dateTimeFormatter.parseDateTime(parser.getText());
        }
        builder.playlistsLastUpdated(value);
      } else if ("mobile_refresh_playlists".equals(field_name)) {
        builder.playlistsUpdateInterval(Seconds.seconds(getInt(parser, 120)));
      } else if ("mobile_refresh_likings".equals(field_name)) {
        builder.favoritesUpdateInterval(Seconds.seconds(getInt(parser, 120)));
      } else if ("fb_connected".equals(field_name)) {
        // Both Facebook flags use false as getBoolean's default.
        builder.facebookConnected(getBoolean(parser, false));
      } else if ("fb_scrobbling_permitted".equals(field_name)) {
        builder.facebookScrobblingPermitted(getBoolean(parser, false));
      } else if ("likings_updated".equals(field_name)) {
        final DateTime value;
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
          value = Util.LONG_AGO;
        }
        else {
          value = dateTimeFormatter.parseDateTime(parser.getText());
        }
        builder.favoritesLastUpdated(value);
      } else if ("subscription_valid_until".equals(field_name)) {
        // Unlike the two update timestamps, this value goes straight to the formatter with no null
        // check.
        builder.subscriptionValidUntil(dateTimeFormatter.parseDateTime(parser.getText()));
      } else if ("uuid".equals(field_name)) {
        builder.uuid(parser.getText());
      } else if ("subscription_type".equals(field_name)) {
        builder.subscriptionType(parser.getText());
      } else if ("subscription_name".equals(field_name)) {
        builder.subscriptionName(parser.getText());
      } else {
        parser.skipChildren();
      }
    }

    try {
      // A BuilderException from build is wrapped, so the method only throws ParserException or
      // IOException.
      return builder.build();
    } catch (BuilderException e) {
      throw new ParserException(e);
    }
  }
}
