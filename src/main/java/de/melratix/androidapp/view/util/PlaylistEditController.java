/*
 * Runs one edit session on a playlist across a set of registered editors, and on commit saves the
 * edited title and tracks in the background. A state field moves from Prestart to Started or
 * Finished, and checkState guards each step: editors register only before the start, startEditMode
 * asks every editor before starting any, and commit or cancel run only once started. Values given
 * through setTitle and setUpdatedTracks are read by commitPlaylistEdit, which runs after every
 * editor's commitEditMode. Build and save failures are posted on the bus as
 * PlaylistEditExceptionEvent.
 */
package de.melratix.androidapp.view.util;

import static com.google.common.base.Preconditions.checkState;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.model.operations.UpdatePlaylistOperation;
import de.melratix.androidapp.util.Injector;

import domain.exceptions.BuilderException;
import domain.models.Track;

import events.Bus;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

public class PlaylistEditController {
	@Inject Bus bus;
	@Inject PermissionPolicy permissions;
	@Inject ExecutorService executor;
	@Inject MyMusicManager myMusicManager;
	/**
	 * A set, so registering the same editor twice keeps one entry; the order editors are called in
	 * is not defined.
	 */
	private final Set<PlaylistEditor> editors = new HashSet<PlaylistEditor>();
	/**
	 * Once Finished, no further session can start on this controller, because every transition
	 * requires Prestart or Started.
	 */
	private State state = State.Prestart;

	public final Playlist playlist;

	/**
	 * Null means the title is unchanged; getTitle and commitPlaylistEdit then use the playlist's
	 * own title.
	 */
	private String updatedTitle;
	/**
	 * Null until setUpdatedTracks is called; it is passed as is to both the builder and the update
	 * operation.
	 */
	private ImmutableList<Track> updatedTracks;

	public static class RegisterEditModeInterestEvent {
		public final PlaylistEditController playlistEditController;

		public RegisterEditModeInterestEvent(PlaylistEditController playlistEditController) {
			this.playlistEditController = playlistEditController;
		}
	}

	private enum State {
		Prestart, Started, Finished
	};

	public interface PlaylistEditor {
		boolean shouldStartEditMode();

		void startEditMode(PlaylistEditController playlistEditController);

		void commitEditMode();

		void cancelEditMode();
	}

	public PlaylistEditController(Playlist playlist) {
		this.playlist = playlist;
	}

	public String getTitle() {
		return updatedTitle != null ? updatedTitle : playlist.getTitle();
	}

	public void setTitle(String title) {
		updatedTitle = title;
	}

	public void setUpdatedTracks(ImmutableList<Track> updatedTracks) {
		this.updatedTracks = updatedTracks;
	}

	public void registerEditModeInterest(PlaylistEditor editor) {
		checkState(state == State.Prestart);
		editors.add(editor);
	}

	public void startEditMode() {
		// Without permission the state stays Prestart, so a later call can try again.
		if (permissions.isAllowed(UserPermissions.CanEditPlaylist)) {
			checkState(state == State.Prestart);
			// One refusing editor vetoes the session: no editor is started and the state goes
			// straight to Finished. With no editors registered, the session starts.
			boolean shouldStart = true;
			for (PlaylistEditor editor : editors) {
				if (!editor.shouldStartEditMode()) {
					shouldStart = false;
					break;
				}
			}

			if (shouldStart) {
				for (PlaylistEditor editor : editors) {
					editor.startEditMode(this);
				}
				state = State.Started;
			} else {
				state = State.Finished;
			}
		} else {
			bus.post(new AccessDeniedEvent(UserPermissions.CanEditPlaylist));
		}
	}

	public void commitEditMode(Context context) {
		checkState(state == State.Started);

		for (PlaylistEditor editor : editors) {
			editor.commitEditMode();
		}

		// Editors commit first, so any title or tracks they set are in place before the playlist
		// is built.
		commitPlaylistEdit(context);

		// Finished is set as soon as the save is queued, before it completes or fails.
		state = State.Finished;
	}

	public void cancelEditMode() {
		checkState(state == State.Started);

		for (PlaylistEditor editor : editors) {
			editor.cancelEditMode();
		}

		state = State.Finished;
	}

	private void commitPlaylistEdit(Context context) {
		// Track count and length are derived from the updated tracks; the title is replaced only
		// when one was set.
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(playlist).trackCountAndLengthFromTracks(updatedTracks);
		if (updatedTitle != null) {
			playlistBuilder.title(updatedTitle);
		}
		final UpdatePlaylistOperation operation;
		try {
			operation = new UpdatePlaylistOperation(playlistBuilder.build(), updatedTracks);
		} catch (BuilderException e) {
			// A build failure is reported and nothing is queued.
			bus.post(new PlaylistEditExceptionEvent(e));
			return;
		}

		((Injector) context.getApplicationContext()).inject(operation);

		// The save runs on the injected executor, so its failure event is posted from that worker
		// thread, not the caller's.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					myMusicManager.executeOperation(operation);
				} catch (MyMusicException e) {
					bus.post(new PlaylistEditExceptionEvent(e));
				}
			}
		});
	}
}
