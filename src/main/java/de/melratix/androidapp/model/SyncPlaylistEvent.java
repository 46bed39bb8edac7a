package de.melratix.androidapp.model;

import de.melratix.androidapp.model.domain.Playlist;

/**
 * Asks for a downloaded playlist to be synced with the server.
 */
public class SyncPlaylistEvent {

	public final Playlist playlist;

	public SyncPlaylistEvent(Playlist playlist) {
		this.playlist = playlist;
	}

}
