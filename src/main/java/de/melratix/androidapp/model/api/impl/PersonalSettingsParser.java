/*
 * Reads a personal-settings object field by field into a PersonalSettingsBuilder and builds the
 * result once the top-level object ends. Profile text fields are passed through unchanged. Each
 * privacy field's visibility word is turned into a numeric code and handed to the builder as a
 * string. A builder failure surfaces as ParserException.
 */
package de.melratix.androidapp.model.api.impl;

import de.melratix.androidapp.model.builder.PersonalSettingsBuilder;
import de.melratix.androidapp.model.domain.PersonalSettings;

import domain.exceptions.BuilderException;
import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.format.DateTimeFormatter;

public class PersonalSettingsParser extends ApiParser<PersonalSettings> {

    private final DateTimeFormatter dateTimeFormatter;

    public PersonalSettingsParser(DateTimeFormatter dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
    }

    @Override
    public PersonalSettings parse(JsonParser jp) throws ParserException, IOException {
        expect(jp, JsonToken.START_OBJECT);

        final PersonalSettingsBuilder psb = new PersonalSettingsBuilder();

        // Loops while the next token is a field name, so the object's closing END_OBJECT ends it;
        // each pass then steps onto that field's value.
        while (jp.nextToken() == JsonToken.FIELD_NAME) {
            // parse
            String fieldname = jp.getCurrentName();
            jp.nextToken();
            // Text fields are stored as given; the response's lastname goes to the builder's
            // surname, and fields not listed here get no builder call.
            if ("firstname".equals(fieldname)) psb.firstname(jp.getText());
            else if ("lastname".equals(fieldname)) psb.surname(jp.getText());
            else if ("city".equals(fieldname)) psb.city(jp.getText());
            else if ("country".equals(fieldname)) psb.country(jp.getText());
            else if ("birthday".equals(fieldname)) psb.birthday(jp.getText());
            else if ("gender".equals(fieldname)) psb.gender(jp.getText());
            else if ("profile_message".equals(fieldname)) psb.message(jp.getText());
            //Privacy
            else if ("privacy_show_profile".equals(fieldname)) {
                // Visibility words map to codes: everybody 1, friends 2, nobody 3, anything else
                // 0, e.g. "friends" becomes "2". A JSON null reads as the text "null" and so gives
                // 0. Every privacy field below uses the same mapping.
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;

                // The code goes to the builder as a decimal string such as "1".
                psb.profilestate("" + intstate);
            } else if ("privacy_show_onlinestatus".equals(fieldname)) {
                int intstate = 0;
                // Comparisons are exact and case-sensitive, so "Friends" or "FRIENDS" gives 0.
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.statusstate("" + intstate);
            } else if ("privacy_show_current_track".equals(fieldname)) {
                int intstate = 0;
                // getText is read again for each comparison; the parser stays on the same value
                // token throughout, so every read sees the same text.
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.tracksstate("" + intstate);
            } else if ("privacy_show_personal_data".equals(fieldname)) {
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.datastate("" + intstate);
            } else if ("privacy_show_comments".equals(fieldname)) {
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.commentsstate("" + intstate);
            } else if ("privacy_show_favorite".equals(fieldname)) {
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.favouritesstate("" + intstate);
            } else if ("privacy_show_playlists".equals(fieldname)) {
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.playlistsstate("" + intstate);
            } else if ("privacy_show_charts".equals(fieldname)) {
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.chartsstate("" + intstate);
            } else if ("privacy_findable".equals(fieldname)) {
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.findablestate("" + intstate);
            } else if ("privacy_show_playing_history".equals(fieldname)) {
                int intstate = 0;
                if (jp.getText().equals("everybody")) intstate = 1;
                else if (jp.getText().equals("friends")) intstate = 2;
                else if (jp.getText().equals("nobody")) intstate = 3;
                psb.playhistorystate("" + intstate);
            }
        }

        // The build runs only after the whole object is read, so the builder sees every field; a
        // BuilderException becomes ParserException.
        try {
            return psb.build();
        } catch (BuilderException e) {
            throw new ParserException(e);
        }
    }
}
