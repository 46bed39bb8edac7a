/*
 * Tracks whether the chosen storage medium is mounted and whether it has room, and announces both
 * states on the event bus. The medium choice is read from the integer preference "storage_medium"
 * on each query. The low-space flag changes only through storageIsOk and storageIsLow, and each
 * posts an event when the state flips. storageStateChanged reacts to mount changes and stops
 * playback and downloads when the chosen medium is gone. initialize must run first, since it
 * registers with the bus and takes the first mount reading.
 */
package de.melratix.androidapp.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.solo.v2.android.R;
import com.squareup.otto.Produce;

import de.melratix.androidapp.downloadservice.DownloadService;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.playerservice.MelratixMediaPlayer;
import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.StorageUtils;

import dependencies.Dependencies;

import events.Bus;

import files.FileSystem;

import java.io.File;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import logic.CacheLogic;

@Singleton
public class MelratixStorageManager implements StorageManager, Dependencies.Component {

	@Inject
	@Named("TrackDownloadDir")
	Provider<File> trackRootProvider;

	@Inject
	@Named("appcontext")
	private Context context;

	@Inject
	private MelratixMediaPlayer melratixMediaPlayer;

	@Inject
	private CacheLogic cacheLogic;

	@Inject
	private DownloadManager downloadManager;

	@Inject
	FileSystem fileSystem;

	@Inject
	DownloadDb downloadDb;

	@Inject
	private SharedPreferences sharedPreferences;

	/**
	 * Starts false, so storageIsOk does nothing until storageIsLow has run at least once.
	 */
	private boolean storageIsLow = false;

	@Inject
	private Bus bus;

	/**
	 * Set from Environment in initialize and afterwards only by storageStateChanged; it is not
	 * re-read from the system on later queries.
	 */
	private boolean externalStorageAvailable;

	@Override
	public void initialize(Dependencies dependencies) {
		bus.register(this);
		externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void shutdown(Dependencies dependencies) {
		bus.unregister(this);
	}


	/*
	 * Guards handling of storage state changes.
     */
	private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();


	@Override
	public boolean isStorageAvailable() {
		// An unset preference reads as None, and None counts as external here, so with nothing
		// chosen the result follows the mount state.
		final int mediumPref = sharedPreferences.getInt("storage_medium", Preferences.StorageMedium.None.getValue());
		boolean isExternal = mediumPref != Preferences.StorageMedium.Internal.getValue();
		return isExternal ? externalStorageAvailable : true;
	}

	@Override
	public boolean isSpaceAvailable() {
		boolean result = false;

		// Only an explicit External choice measures free space; Internal and None return the
		// cached flag without touching the disk.
		if (isExternalStorageSelected()) {

			final File externalDirectory = StorageUtils.getExternalDirectory(context);
			// The threshold is 20 × 1024 × 1024 = 20971520 bytes; a null directory leaves the
			// result false and the flag unchanged.
			if (externalDirectory != null) {

				// 20 MB
				result = fileSystem.hasSpaceFor(externalDirectory.getPath(), 20971520L);

				if (result) {
					storageIsOk();
				}
				else {
					storageIsLow();
				}
			}
		}
		else {
			result = !storageIsLow;
		}

		return result;
	}

	private boolean isExternalStorageSelected() {
		return Preferences.StorageMedium.External.getValue()
				== sharedPreferences.getInt("storage_medium", Preferences.StorageMedium.None.getValue());
	}

	@Override
    public void storageIsOk() {
        // Acts only on a low-to-ok transition: it clears the flag, posts a StorageLowEvent
        // carrying false and starts DownloadService, while repeated calls while already ok do
        // nothing.
        if (storageIsLow) {
			storageIsLow = false;
			bus.post(produceStorageLowEvent());
			context.startService(new Intent(context, DownloadService.class));
        }
    }

	@Override
    public void storageIsLow() {
		// Posts only on the ok-to-low transition, so a run of low readings sends a single event.
		if (!storageIsLow) {
			storageIsLow = true;
			bus.post(produceStorageLowEvent());
		}
    }

	@Override
    public void storageStateChanged(boolean storageAvailable) {
		try {
    		// Only storageStateChanged takes this lock, so it serializes concurrent calls to this
    		// method and nothing else.
    		cacheLock.writeLock().lock();

			externalStorageAvailable = storageAvailable;
			final int mediumPref = sharedPreferences.getInt("storage_medium", Preferences.StorageMedium.None.getValue());

			// A lost mount matters only when the choice is External or None; with Internal
			// selected nothing is stopped.
			if (!externalStorageAvailable) {
				if (mediumPref == Preferences.StorageMedium.External.getValue()
						|| mediumPref == Preferences.StorageMedium.None.getValue()) {
					Toast.makeText(context, context.getString(R.string.error_external_storage_unmount), Toast.LENGTH_LONG).show();
					killServices();
				}
			} else if (mediumPref == Preferences.StorageMedium.None.getValue()) {
				Toast.makeText(context, context.getString(R.string.error_external_storage_mount), Toast.LENGTH_LONG).show();
				killServices();
			}
			else if (isSpaceAvailable() && storageIsLow) {
				storageIsOk();
			}
		}
		finally {
    		cacheLock.writeLock().unlock();
		}

		// Posted after the lock is released, and on every call whether or not a branch above
		// acted.
		bus.post(produceStorageAvailableEvent());
    }

	private void killServices() {
		// Each service is stopped only if injection has filled its field.
		if (melratixMediaPlayer != null) {
            melratixMediaPlayer.killPlayer();
		}
		if (downloadManager != null) {
			downloadManager.stopDownloads();
		}
	}

	@Override
	public File getTrackCache() {
		// Asks the provider on each call instead of keeping the directory.
		return trackRootProvider.get();
	}

	/**
	 * Otto calls this when a subscriber registers, so new subscribers receive the current
	 * low-space state at once; the class also calls it to build the events it posts.
	 */
	@Produce
	public StorageManager.StorageLowEvent produceStorageLowEvent() {
		return new StorageManager.StorageLowEvent(storageIsLow);
	}

	@Produce
	public StorageManager.StorageAvailableEvent produceStorageAvailableEvent() {
		return new StorageAvailableEvent(externalStorageAvailable);
	}
}
