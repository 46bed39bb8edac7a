/*
 * Receives media broadcasts and tells the injected storage manager whether external storage is
 * usable. An eject reports unavailable at once, while a mount or removal rechecks the actual
 * storage state.
 */
package de.melratix.androidapp.downloadservice;

import android.content.Context;
import android.content.Intent;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.DaggerBroadcastReceiver;
import de.melratix.androidapp.util.StorageUtils;

import javax.inject.Inject;

public class StorageAvailableBroadcastReceiver extends DaggerBroadcastReceiver {
	private static final ImmutableList<String> STORAGE_STATE_ACTIONS = ImmutableList.of(
			Intent.ACTION_MEDIA_MOUNTED,
			Intent.ACTION_MEDIA_REMOVED
	);

	@Inject StorageManager melratixStorageManager;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		// Any Throwable is swallowed, including one from a broadcast with no action, so the
		// receiver never lets an error escape.
		try {
			tryHandleReceive(context, intent);
		} catch (Throwable t) {
		}
	}

	private void tryHandleReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			melratixStorageManager.storageStateChanged(false);
		} else if (STORAGE_STATE_ACTIONS.contains(action)) {
			boolean available = StorageUtils.isExternalStorageAvailable(context);
			melratixStorageManager.storageStateChanged(available);
		}
	}
}
