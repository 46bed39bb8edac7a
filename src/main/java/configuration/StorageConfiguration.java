package configuration;

import android.content.Context;

import java.io.File;

/**
 * Storage locations for downloads and app data, plus storage state checks. The folder getters take
 * no Context, while each check receives one per call. The cover folder comes back as a path String
 * and may be null.
 */
public interface StorageConfiguration {

	/**
	 * Returns the file object of the directory in which tracks are downloaded to.
	 */
	public File track_download_folder();

	/**
	 * Returns the path of the directory in which cover images are downloaded to. Null if no directory can be found on the current state
	 * where the cover images can be stored.
	 */
	public String cover_download_folder();

	/**
	 * Returns the file object of the application's internal directory.
	 */
	public File internal_application_folder();

	/**
	 * Returns the file object of the application's external directory.
	 */
	public File external_application_folder();

	/**
	 * Returns true if the external storage is available.
	 */
	public boolean isExternalStorageAvailable(Context context);

	/**
	 * Returns true if the current track directory structure is wrong and needs to be fixed.
	 */
	public boolean hasWrongTrackDirectoryStructure(Context context);

	/**
	 * Returns true, if the track download location needs to be updated.
	 * 
	 * @param context
	 *            Whatever kind of context.
	 * @param selectedStorageMedium
	 *            The selected storage medium.
	 */
	public boolean hasOutOfSyncTracks(Context context, int selectedStorageMedium);

}
