package de.melratix.androidapp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * Migrate preferences of old installations to newer versions.
 */
public class PreferenceVersioner {


	private static final int PREFERENCES_VERSION = 15;

	@Inject
	SharedPreferences preferences;

	public void checkVersion() {
		int previousVersion = preferences.getInt("PreferencesVersion", 0);
		if (previousVersion == PREFERENCES_VERSION) {
			return;
		}
		else  {
			SharedPreferences.Editor editor = migratePreferences(previousVersion);
			editor.putInt("PreferencesVersion", PREFERENCES_VERSION);
			editor.commit();
		}
	}

	/**
	 * Migrates the local shared preferences.
	 *
	 * @return an editor holding the uncommitted migration changes
	 */
	@SuppressLint("CommitPrefEdits")
	private SharedPreferences.Editor migratePreferences(int previousVersion) {
		SharedPreferences.Editor preferences = this.preferences.edit();

		preferences.remove("PlaylistsLastUpdated");

		return preferences;
	}

}
