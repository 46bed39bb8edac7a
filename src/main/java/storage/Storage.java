package storage;

/**
 * Queries about storage state. Each implementation decides what counts as enough space.
 */
public interface Storage {

	/**
	 * Check if the storage system is available
	 * @return true if it is available, otherwise false
	 */
	boolean isStorageAvailable();

	/**
	 * Check if there is enough space available
	 * @return true if there is space, otherwise false
	 */
	boolean hasSpaceAvailable();
}
