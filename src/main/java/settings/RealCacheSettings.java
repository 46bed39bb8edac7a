/*
 * Reads and writes cache options in a private SharedPreferences file named "CachePref", which is
 * opened on first use through the injected application context. Absent keys give these defaults: a
 * selected usage of 10, caching enabled and radio caching disabled.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Named;

public class RealCacheSettings implements CacheSettings {

	@Inject
	@Named("appcontext")
	Context context;

    @Inject
    SharedPreferences sharedPreferences;

	private SharedPreferences cachePref;

	/**
	 * Opened lazily because field injection fills context only after construction.
	 */
	private SharedPreferences getCachePref() {
		if (cachePref == null) {
			cachePref = context.getSharedPreferences("CachePref", Context.MODE_PRIVATE);
		}
		return cachePref;
    }

	@Override
	public int getSelectedUsage() {

		return getCachePref().getInt("SelectedUsage", 10);
    }

	@Override
	public boolean isCachingEnabled() {

		return getCachePref().getBoolean("Enable", true);
	}

	@Override
	public boolean isRadioCachingEnabled() {

		return getCachePref().getBoolean("CacheRadio", false);
	}

	@Override
	public void disableCaching() {

		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// isCachingEnabled returns false right after this call.
		SharedPreferences.Editor editor = getCachePref().edit();
		editor.putBoolean("Enable", false);
		editor.apply();
    }
}
