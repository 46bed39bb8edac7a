/*
 * Holds a user's personal profile data and a set of state settings as seventeen strings, filled
 * once through the constructor and read back through plain getters. No value is parsed or checked,
 * so birthday, gender and every state field stay as raw text, and any of them may be null.
 * toString lists every field by name, which makes the whole object readable in logs. There is no
 * equals or hashCode, so two instances holding the same values are still unequal.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

public class PersonalSettings {
    private final String firstname;
    private final String surname;
    private final String city;
    private final String country;
    /**
     * Kept as plain text with no date type, so its format is whatever the caller supplies.
     */
    private final String birthday;
    private final String gender;
    private final String message;
    /**
     * The ten fields ending in "state" are opaque strings; the class gives them no fixed set of
     * values, so any check of what they hold is left to the code that reads them.
     */
    private final String profilestate;
    private final String statusstate;
    private final String tracksstate;
    private final String datastate;
    private final String commentsstate;
    private final String favouritesstate;
    private final String playlistsstate;
    private final String chartsstate;
    private final String findablestate;
    private final String playhistorystate;

    /**
     * All seventeen parameters are Strings, so the compiler cannot catch two arguments passed in
     * the wrong order; a swapped city and country, for example, compiles and is stored silently.
     * Callers must keep exactly the order of this parameter list, which the field assignments
     * below follow one to one.
     */
    public PersonalSettings(final String _firstname,
                            final String _surname,
                            final String _city,
                            final String _country,
                            final String _birthday,
                            final String _gender,
                            final String _message,
                            final String _profilestate,
                            final String _statusstate,
                            final String _tracksstate,
                            final String _datastate,
                            final String _commentsstate,
                            final String _favouritesstate,
                            final String _playlistsstate,
                            final String _chartsstate,
                            final String _findablestate,
                            final String _playhistorystate) {
        firstname = _firstname;
        surname = _surname;
        city = _city;
        country = _country;
        birthday = _birthday;
        gender = _gender;
        message = _message;
        profilestate = _profilestate;
        statusstate = _statusstate;
        tracksstate = _tracksstate;
        datastate = _datastate;
        commentsstate = _commentsstate;
        favouritesstate = _favouritesstate;
        playlistsstate = _playlistsstate;
        chartsstate = _chartsstate;
        findablestate = _findablestate;
        playhistorystate = _playhistorystate;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getSurname() {
        return surname;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getMessage() {
        return message;
    }

    public String getProfilestate() {
        return profilestate;
    }

    public String getStatusstate() {
        return statusstate;
    }

    public String getTracksstate() {
        return tracksstate;
    }

    public String getDatastate() {
        return datastate;
    }

    public String getCommentsstate() {
        return commentsstate;
    }

    public String getFavouritesstate() {
        return favouritesstate;
    }

    public String getPlaylistsstate() {
        return playlistsstate;
    }

    public String getChartsstate() {
        return chartsstate;
    }

    public String getFindablestate() {
        return findablestate;
    }

    public String getPlayhistorystate() {
        return playhistorystate;
    }

    /**
     * Prints through Guava's toStringHelper in the same order as the fields are declared; null
     * values appear as "null" rather than being dropped.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("firstname", firstname)
                .add("surname", surname)
                .add("city", city)
                .add("country", country)
                .add("birthday", birthday)
                .add("gender", gender)
                .add("message", message)
                .add("profilestate", profilestate)
                .add("statusstate", statusstate)
                .add("tracksstate", tracksstate)
                .add("datastate", datastate)
                .add("commentsstate", commentsstate)
                .add("favouritesstate", favouritesstate)
                .add("playlistsstate", playlistsstate)
                .add("chartsstate", chartsstate)
                .add("findablestate", findablestate)
                .add("playhistorystate", playhistorystate)
                .toString();
    }
}
