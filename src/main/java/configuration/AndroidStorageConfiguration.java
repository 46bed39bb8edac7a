/*
 * Resolves storage directories through StorageUtils and caches each result in a volatile field, so
 * later calls skip the lookup. After initialize registers this object as a preference listener,
 * any preference change except an ignored key clears the two download-directory caches, so the
 * next call recomputes them from the current preferences. The internal and external application
 * directories are never cleared once set. The availability and structure checks are not cached and
 * go straight to StorageUtils.
 */
package configuration;

import android.content.Context;
import android.content.SharedPreferences;

import de.melratix.androidapp.util.StorageUtils;

import dependencies.Dependencies;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class AndroidStorageConfiguration implements SharedPreferences.OnSharedPreferenceChangeListener, StorageConfiguration, Dependencies.Component {

	/**
	 * Preference keys whose changes leave the download-directory caches in place.
	 */
	private static Collection<String> IGNORABLE_KEYS = Arrays.asList(new String[] { "FavoritesLastUpdated" });

	private final Context applicationContext;
	private final SharedPreferences sharedPreferences;

	/* Cached attributes for the StorageConfiguration interface. They get invalidated by the onSharedPreferenceChanged() method. */
	private volatile File cachedAppExternalDir;
	private volatile File cachedAppInternalDir;
	private volatile String cachedCoverDownloadDir;
	private volatile File cachedTrackDownloadDir;

	public AndroidStorageConfiguration(Context applicationContext, SharedPreferences sharedPreferences) {
		this.applicationContext = applicationContext;
		this.sharedPreferences = sharedPreferences;
	}

	@Override
	public void initialize(Dependencies deps) {
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void shutdown(Dependencies deps) {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public File track_download_folder() {
		// A null result from StorageUtils is not remembered, so the lookup repeats on the next
		// call.
		if(cachedTrackDownloadDir == null)
			cachedTrackDownloadDir = StorageUtils.getTrackDownloadDirectory(applicationContext, sharedPreferences);

		return cachedTrackDownloadDir;
	}

	@Override
	public String cover_download_folder() {
		if(cachedCoverDownloadDir == null) {
			File folder = StorageUtils.getCoverDownloadDirectory(applicationContext, sharedPreferences);
			// Only the path string is cached; a null folder leaves the cache null, so the lookup
			// is retried next time.
			cachedCoverDownloadDir = folder != null ? folder.getPath() : null;
		}

		return cachedCoverDownloadDir;
	}

	@Override
	public File internal_application_folder() {
		if(cachedAppInternalDir == null)
			cachedAppInternalDir = StorageUtils.getInternalDirectory(applicationContext);

		return cachedAppInternalDir;
	}

	@Override
	public File external_application_folder() {
		if(cachedAppExternalDir == null)
			cachedAppExternalDir = StorageUtils.getExternalDirectory(applicationContext);

		return cachedAppExternalDir;
	}

	@Override
	public boolean isExternalStorageAvailable(Context context) {
		return StorageUtils.isExternalStorageAvailable(context);
	}

	@Override
	public boolean hasWrongTrackDirectoryStructure(Context context) {
		return StorageUtils.hasWrongTrackDirectoryStructure(context);
	}

	@Override
	public boolean hasOutOfSyncTracks(Context context, int selectedStorageMedium) {
		return StorageUtils.hasOutOfSyncTracks(context, selectedStorageMedium);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Example: a change to FavoritesLastUpdated keeps both caches, while any other key, or a
		// null key, clears them.
		if (!IGNORABLE_KEYS.contains(key)) {
			// Invalidate the cached download directories.
			cachedTrackDownloadDir = null;
			cachedCoverDownloadDir = null;
		}
	}
}
