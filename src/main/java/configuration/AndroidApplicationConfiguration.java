/*
 * Answers ApplicationConfiguration queries by reading the export settings from Android resources
 * on every call, with nothing cached between calls.
 */
package configuration;

import android.content.res.Resources;

import com.solo.v2.android.R;

public class AndroidApplicationConfiguration implements ApplicationConfiguration {

	private final Resources resources;

	public AndroidApplicationConfiguration(Resources resources) {
		this.resources = resources;
	}

	@Override
	public boolean export_enabled() {
		return resources.getBoolean(R.bool.export_enabled);
	}

	@Override
	public String export_target_package() {
		return resources.getString(R.string.export_target_package);
	}

}
