package de.melratix.androidapp.model;

/**
 * Overall state of the download process, distinct from per-entity DownloadStatus.
 */
public enum DownloadProcessState {

	NORMAL,

	USER_PAUSED,

	DISCONNECTED,

	/**
	 * Too little storage space left
	 */
	STORAGE_LOW,

	THREE_G_DISALLOWED,

	EXTERNAL_STORAGE_UNAVAILABLE;
}
