/*
 * Checks that by the time the Application is up, the "melratix" preferences are already at version
 * 15. It then sets them back to version 14 with a stored playlist date, runs the versioner again
 * and expects version 15 with that date removed.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.melratix.androidapp.PreferenceVersioner;

/** The Application's start versions the preferences before any screen runs (the log sink: util.log.HockeyAppLogSinkTest). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test public void startVersionsThePreferencesAndAnOldVersionLosesItsPlaylistDate() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("melratix", Context.MODE_PRIVATE);
		assertEquals(15, prefs.getInt("PreferencesVersion", 0));

		prefs.edit().putInt("PreferencesVersion", 14).putString("PlaylistsLastUpdated", "2016-05-01").commit();
		// The versioner is fetched through Main and run by hand, because the Application's own run
		// happened before the preferences were set back.
		Main.get(PreferenceVersioner.class).checkVersion();
		assertEquals(15, prefs.getInt("PreferencesVersion", 0));
		assertFalse(prefs.contains("PlaylistsLastUpdated"));
	}
}
