/*
 * Immutable event that carries a single artist in a public final field.
 */
package de.melratix.androidapp.model;

import domain.models.Artist;

public class RadioArtistEvent {

	public final Artist artist;

	public RadioArtistEvent(Artist artist) {
		this.artist = artist;
	}

}
