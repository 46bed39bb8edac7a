/*
 * Turns a login response object into a User, using a fresh UserBuilder on each call. The loop
 * reads top-level field-name/value pairs. Tokens, session and account data are copied as text, the
 * subscription end date is parsed with the injected formatter, and the trial flag is read as a
 * boolean. Other fields are skipped together with any nested content. A BuilderException from
 * build surfaces as a ParserException.
 */
package de.melratix.androidapp.model.api.impl;

import de.melratix.androidapp.model.builder.UserBuilder;
import de.melratix.androidapp.model.domain.User;

import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.format.DateTimeFormatter;

public class LoginParser extends ApiParser<User> {

  private final DateTimeFormatter dateTimeFormatter;

  public LoginParser(DateTimeFormatter dateTimeFormatter) {
    this.dateTimeFormatter = dateTimeFormatter;
  }

  @Override
  public User parse(JsonParser parser) throws ParserException, IOException {
    expect(parser, JsonToken.START_OBJECT);

    // A new builder on each call means no value from an earlier login carries into this one.
    final UserBuilder userBuilder = new UserBuilder();

    // Stops at the first token that is not a field name, normally the object's END_OBJECT, and
    // leaves the rest of the input unread.
    while(parser.nextToken() == JsonToken.FIELD_NAME) {
      String field_name = parser.getCurrentName();
      parser.nextToken();

      if ("access_token".equals(field_name)) {
        userBuilder.token(parser.getText());
      } else if ("cache_servers_mobile".equals(field_name)) {
        // addCacheServers is called once with the field's whole text value.
        userBuilder.addCacheServers(parser.getText());
      } else if ("device_or_application_session".equals(field_name)) {
        userBuilder.deviceSession(parser.getText());
      } else if ("user_hash".equals(field_name)) {
        userBuilder.userHash(parser.getText());
      } else if ("username".equals(field_name)) {
        userBuilder.username(parser.getText());
      } else if ("email".equals(field_name)) {
        userBuilder.email(parser.getText());
      } else if ("partner".equals(field_name)) {
        userBuilder.partner(parser.getText());
      } else if ("subscription_valid_until".equals(field_name)) {
        userBuilder.validUntil(dateTimeFormatter.parseDateTime(parser.getText()));
      } else if ("subscription_type".equals(field_name)) {
        userBuilder.subscriptionType(parser.getText());
      } else if ("subscription_name".equals(field_name)) {
        userBuilder.subscriptionName(parser.getText());
      } else if ("available_trial_days".equals(field_name)) {
        userBuilder.subscriptionType(parser.getText());
      } else if ("in_trial_period".equals(field_name)) {
        // getBooleanValue needs a true or false token. For any other token, Jackson throws
        // JsonParseException, which reaches callers as an IOException.
        userBuilder.inTrial(parser.getBooleanValue());
      } else if ("signup_source".equals(field_name)) {
        userBuilder.signupSource(parser.getText());
      } else {
        parser.skipChildren();
      }
    }

    try {
      return userBuilder.build();
    } catch (BuilderException e) {
      throw new ParserException(e);
    }
  }
}
