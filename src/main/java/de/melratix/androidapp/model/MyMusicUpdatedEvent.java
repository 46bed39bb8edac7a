/*
 * Event that carries the playlists as an immutable collection, so subscribers cannot alter the
 * published set.
 */
package de.melratix.androidapp.model;

import com.google.common.collect.ImmutableCollection;

import de.melratix.androidapp.model.domain.Playlist;

public class MyMusicUpdatedEvent {

	public final ImmutableCollection<Playlist> playlists;

	public MyMusicUpdatedEvent(ImmutableCollection<Playlist> playlists) {
		this.playlists = playlists;
	}

}
