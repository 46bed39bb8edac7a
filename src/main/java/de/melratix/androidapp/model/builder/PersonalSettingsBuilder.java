package de.melratix.androidapp.model.builder;

import de.melratix.androidapp.model.domain.PersonalSettings;

import domain.builders.AbstractBuilder;
import domain.exceptions.BuilderException;

/**
 * Builder to build user personal settings.
 * @see PersonalSettings
 * @see domain.builders.AbstractBuilder
 */
public class PersonalSettingsBuilder extends AbstractBuilder<PersonalSettings> {

	/**
	 * Every field except message is required by validate. The state fields are kept as plain
	 * strings and passed on unchanged.
	 */
	private String firstname;
	private String surname;
	private String city;
	private String country;
	private String birthday;
	private String gender;
	private String message;
	private String profilestate;
	private String statusstate;
	private String tracksstate;
	private String datastate;
	private String commentsstate;
	private String favouritesstate;
	private String playlistsstate;
	private String chartsstate;
	private String findablestate;
	private String playhistorystate;
	
	/**
	 * Validation runs before the constructor. All seventeen arguments are Strings, so this order
	 * must match the PersonalSettings constructor exactly; a swapped pair would compile without
	 * complaint.
	 */
	public PersonalSettings build() throws BuilderException {
		this.performValidation();
		return new PersonalSettings(this.firstname, this.surname, this.city, 
				this.country, this.birthday, this.gender, this.message, 
				this.profilestate, this.statusstate, this.tracksstate, 
				this.datastate, this.commentsstate, this.favouritesstate, 
				this.playlistsstate, this.chartsstate, this.findablestate,
				this.playhistorystate);
	}
	
	/**
	 * Sets the firstname.
	 * @param firstname The firstname.
	 */
	public PersonalSettingsBuilder firstname(String firstname) {
		this.firstname = firstname;
		return this;
	}

	/**
	 * Sets a surname.
	 * @param surname The surname.
	 */
	public PersonalSettingsBuilder surname(String surname) {
		this.surname = surname;
		return this;
	}

	/**
	 * Sets a city.
	 * @param city The city.
	 */
	public PersonalSettingsBuilder city(String city) {
		this.city = city;
		return this;
	}

	/**
	 * Sets a country.
	 * @param country The country.
	 */
	public PersonalSettingsBuilder country(String country) {
		this.country = country;
		return this;
	}

	/**
	 * Sets a birthday.
	 * @param birthday The birthday.
	 */
	public PersonalSettingsBuilder birthday(String birthday) {
		this.birthday = birthday;
		return this;
	}

	/**
	 * Sets the gender.
	 * @param gender The gender.
	 */
	public PersonalSettingsBuilder gender(String gender) {
		this.gender = gender;
		return this;
	}

	/**
	 * Sets an optional user profile message.
	 * @param message The message.
	 */
	public PersonalSettingsBuilder message(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Sets the profile state.
	 * @param profilestate The profile state.
	 */
	public PersonalSettingsBuilder profilestate(String profilestate) {
		this.profilestate = profilestate;
		return this;
	}

	/**
	 * Sets the status state.
	 * @param statusstate The status state.
	 */
	public PersonalSettingsBuilder statusstate(String statusstate) {
		this.statusstate = statusstate;
		return this;
	}

	/**
	 * Sets the tracks state.
	 * @param tracksstate The tracks state.
	 */
	public PersonalSettingsBuilder tracksstate(String tracksstate) {
		this.tracksstate = tracksstate;
		return this;
	}

	/**
	 * Sets the data state.
	 * @param datastate The data state.
	 */
	public PersonalSettingsBuilder datastate(String datastate) {
		this.datastate = datastate;
		return this;
	}

	/**
	 * Sets the comments state.
	 * @param commentsstate The comments state.
	 */
	public PersonalSettingsBuilder commentsstate(String commentsstate) {
		this.commentsstate = commentsstate;
		return this;
	}

	/**
	 * Sets the favourites state.
	 * @param favouritesstate The favourites state.
	 */
	public PersonalSettingsBuilder favouritesstate(String favouritesstate) {
		this.favouritesstate = favouritesstate;
		return this;
	}

	/**
	 * Sets the playlists state.
	 * @param playlistsstate The playlists state.
	 */
	public PersonalSettingsBuilder playlistsstate(String playlistsstate) {
		this.playlistsstate = playlistsstate;
		return this;
	}

	/**
	 * Sets the charts state.
	 * @param chartsstate The charts state.
	 */
	public PersonalSettingsBuilder chartsstate(String chartsstate) {
		this.chartsstate = chartsstate;
		return this;
	}

	/**
	 * Sets the findable state.
	 * @param findablestate The findable state.
	 */
	public PersonalSettingsBuilder findablestate(String findablestate) {
		this.findablestate = findablestate;
		return this;
	}

	/**
	 * Sets the playhistory state.
	 * @param playhistorystate The playhistory state.
	 */
	public PersonalSettingsBuilder playhistorystate(String playhistorystate) {
		this.playhistorystate = playhistorystate;
		return this;
	}

	/**
	 * Returns the message for the first null field, checked in declaration order, or null when all
	 * required fields are set. message is the only optional field. Only null is rejected: from
	 * gender on, the messages say "empty", but an empty string still passes.
	 */
	@Override
	protected String validate() {
		if(this.firstname == null) return "firstname must not be null";
		if(this.surname == null) return "surname must not be null";
		if(this.city == null) return "city must not be null";
		if(this.country == null) return "country must not be null";
		if(this.birthday == null) return "birthday must not be null";
		if(this.gender == null) return "gender must not be empty";
		if(this.profilestate == null) return "profilestate must not be empty";
		if(this.statusstate == null) return "statusstate must not be empty";
		if(this.tracksstate == null) return "tracksstate must not be empty";
		if(this.datastate == null) return "datastate must not be empty";
		if(this.commentsstate == null) return "commentsstate must not be empty";
		if(this.favouritesstate == null) return "favouritesstate must not be empty";
		if(this.playlistsstate == null) return "playlistsstate must not be empty";
		if(this.chartsstate == null) return "chartsstate must not be empty";
		if(this.findablestate == null) return "findablestate must not be empty";
		return this.playhistorystate == null ? "playhistorystate must not be empty" : null;
	}

}
