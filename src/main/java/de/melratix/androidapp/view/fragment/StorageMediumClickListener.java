/*
 * Dialog button handler that saves the External storage medium value under "storage_medium" in the
 * favourites fragment's shared preferences, then dismisses the dialog.
 */
package de.melratix.androidapp.view.fragment;

import android.content.DialogInterface;

import de.melratix.androidapp.util.Preferences;

class StorageMediumClickListener implements DialogInterface.OnClickListener {
	/**
	 * Must be set before a click, since it supplies the preferences.
	 */
	FavouritesFragment favouritesFragment;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		favouritesFragment.sharedPreferences.edit().putInt("storage_medium", Preferences.StorageMedium.External.getValue()).commit();
		dialog.dismiss();
	}
}
