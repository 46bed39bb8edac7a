/*
 * Answers questions about storage availability and free space by looking up StorageManager through
 * Main.get on every call, so each answer reflects the current state.
 */
package storage;

import de.melratix.androidapp.storage.StorageManager;

import main.Main;

public class AndroidStorage implements Storage {

	@Override
	public boolean isStorageAvailable() {

		return Main.get(StorageManager.class).isStorageAvailable();
	}

	@Override
	public boolean hasSpaceAvailable() {

		return Main.get(StorageManager.class).isSpaceAvailable();
	}
}
