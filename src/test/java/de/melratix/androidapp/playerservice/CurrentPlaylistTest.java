/*
 * Checks CurrentPlaylist's movement rules on three tracks fetched from the server, with the second
 * track current after setUp. Shuffle with repeat off, repeat all without shuffle, and inserting a
 * track to play next are each checked through skipToNext, skipToPrevious and getCurrentTrack.
 * CurrentPlaylist comes from Main.get and setUp sets its tracks and start position again for each
 * test.
 */
package de.melratix.androidapp.playerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.model.api.MelratixApi;
import domain.models.Track;
import host.Backend;
import main.Main;

/** The current list and the next-track rules behind next, previous, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class CurrentPlaylistTest {
	@ClassRule public static final Backend backend = new Backend();

	/**
	 * Tracks 301, 302 and 303 in the order the server returned them.
	 */
	private ImmutableList<Track> tracks;
	private CurrentPlaylist playlist;

	@Before public void setUp() throws Exception {
		backend.loginSubscriber("anna");
		tracks = Main.get(MelratixApi.class).getTracksById(ImmutableList.of(301L, 302L, 303L));
		playlist = Main.get(CurrentPlaylist.class);
		// Starts at index 1, the middle track, so moves both ways are possible.
		playlist.setTracks(tracks, 1);
	}

	@Test public void shuffleStartsFromTheCurrentTrack() {
		playlist.setMode(true, RepeatMode.REPEAT_OFF);
		assertTrue(playlist.skipToNext());
		// The first shuffled move leaves index 1 for another track.
		assertNotEquals(tracks.get(1), playlist.getCurrentTrack());
		assertTrue(playlist.skipToPrevious());
		// Going back returns to the track shuffle started from, so the shuffled order begins at
		// the current track.
		assertEquals(tracks.get(1), playlist.getCurrentTrack());
	}

	@Test public void repeatAllWrapsAroundTheList() {
		playlist.setMode(false, RepeatMode.REPEAT_ALL);
		// From the last track, index 2, next wraps to index 0 and previous wraps back to 2.
		playlist.setTrack(2);
		assertTrue(playlist.skipToNext());
		assertEquals(tracks.get(0), playlist.getCurrentTrack());
		assertTrue(playlist.skipToPrevious());
		assertEquals(tracks.get(2), playlist.getCurrentTrack());
	}

	@Test public void playNextGoesRightAfterTheCurrentTrack() throws Exception {
		Track extra = Main.get(MelratixApi.class).getTracksById(ImmutableList.of(307L)).get(0);
		playlist.setTrack(2);
		// Added while the last track plays, the extra track lands right after it at the end, and
		// the current track stays the same.
		playlist.addTracksNext(ImmutableList.of(extra));
		assertEquals(ImmutableList.of(tracks.get(0), tracks.get(1), tracks.get(2), extra), playlist.producePlaylist().playlist);
		assertEquals(tracks.get(2), playlist.getCurrentTrack());
		assertTrue(playlist.skipToNext());
		assertEquals(extra, playlist.getCurrentTrack());
	}
}
