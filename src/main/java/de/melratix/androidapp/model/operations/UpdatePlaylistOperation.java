/*
 * Replaces the tracks of a playlist the current user owns. doPrepare throws MyMusicException for a
 * playlist id not stored for the user, reads the stored tracks, then takes one of two paths.
 * Online with offline mode off, it stores the playlist with its new tracks, marks it dirty and
 * posts a My Music update plus a playlist update carrying old and new tracks. Otherwise it stores
 * a temporary playlist whose track count and length are recomputed from the new tracks, marks that
 * dirty and calls SidebarActivity.UpdateDatabase.
 */
package de.melratix.androidapp.model.operations;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;

import domain.models.Track;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public class UpdatePlaylistOperation extends PlaylistOperation {
	@Inject
	transient Connectivity connectivity;
	@Inject
	transient DownloadDb downloadDb;
	@Inject
	transient UiSettings uiSettings;
	/**
	 * Unlike the injected fields it is not transient, so it travels with the operation when the
	 * operation is serialized.
	 */
	private final ImmutableList<Track> tracks;

	public UpdatePlaylistOperation(Playlist playlist, ImmutableList<Track> tracks) {
		super(playlist);
		this.tracks = tracks;
	}

	@Override
	protected void doPrepare() throws Exception {
		User user = authenticationManager.getUser();
		if (!myMusicDb.hasPlaylistId(user, playlist.getId())) {
			throw new MyMusicException("Not my playlist");
		}
		// Read before any write so the update event can carry both the old and the new track list.
		ImmutableList<Track> existingTracks = tracksDb.getContainerTracks(playlist);

		if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
			myMusicDb.addOrUpdatePlaylist(user, playlist, tracks);
			myMusicDb.markPlaylistDirty(playlist, true);
			bus.post(new MyMusicUpdatedEvent(ImmutableList.of(playlist)));
			bus.post(new PlaylistUpdatedEvent(playlist, tracks, existingTracks, true));
		} else {
			myMusicDb.addOrUpdateTempPlaylist(user, playlist, tracks);
			Playlist alteredPlaylist = new PlaylistBuilder(playlist).trackCountAndLengthFromTracks(ImmutableList.copyOf(tracks)).build();
			myMusicDb.addOrUpdateTempPlaylist(user,alteredPlaylist,ImmutableList.copyOf(tracks));
			myMusicDb.markPlaylistDirty(alteredPlaylist, true);
			bus.post(new MyMusicUpdatedEvent(ImmutableList.of(alteredPlaylist)));
			SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
		}
	}
}
