/*
 * Contract for querying and updating storage state, plus the two event types posted on the bus.
 * Each event holds one final boolean captured when it was built, and toString prints that flag for
 * logging.
 */
package de.melratix.androidapp.storage;

import com.google.common.base.Objects;

import java.io.File;

public interface StorageManager {
    boolean isSpaceAvailable();

    boolean isStorageAvailable();

    void storageIsOk();

    void storageIsLow();

	void storageStateChanged(boolean storageAvailable);

	File getTrackCache();

	public class StorageLowEvent {
		public final boolean storageIsLow;

		public StorageLowEvent(final boolean storageIsLow){

			this.storageIsLow = storageIsLow;
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this).add("storageIsLow", storageIsLow).toString();
		}
	}

	public class StorageAvailableEvent {
		public final boolean storageAvailable;

		public StorageAvailableEvent(final boolean storageAvailable) {
			this.storageAvailable = storageAvailable;
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this).add("storageAvailable", storageAvailable).toString();
		}

	}
}
