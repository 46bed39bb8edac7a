/*
 * Download states with two values each: the number stored in the database and the string resource
 * used as an accessibility description. A static SparseArray maps stored numbers back to constants
 * for reading rows.
 */
package de.melratix.androidapp.model;

import android.util.SparseArray;

import com.melratix.library.R;

public enum DownloadStatus {
	/**
	 * Every TEMP_ constant is its plain counterpart plus 12: QUEUED is 1 and TEMP_QUEUED is 13.
	 * Values run from 0 to 23 with no duplicates.
	 */
	UNKNOWN(0, R.string.cdesc_not_downloaded),
	QUEUED(1, R.string.cdesc_queued),
	DOWNLOADING(2, R.string.cdesc_downloading),
	DOWNLOADED(3, R.string.cdesc_downloaded),
	ERROR(4, R.string.cdesc_download_error),
	PARTIAL(5, R.string.cdesc_partially_downloaded),
	UNAVAILABLE(6, R.string.cdesc_not_available),
	PARTIAL_CACHED(7, R.string.cdesc_partially_cached),
	CACHED(8, R.string.cdesc_cached),
	/**
	 * Shares its description resource with CACHED, so screen readers announce both the same way;
	 * TEMP_PARTIAL_CACHED2 does the same with TEMP_CACHED.
	 */
	PARTIAL_CACHED2(9, R.string.cdesc_cached),
	OFFLINE(10, R.string.cdesc_offline),
	PARTIALLY_OFFLINE(11, R.string.cdesc_partially_offline),
	TEMP_UNKNOWN(12, R.string.cdesc_temp_not_downloaded),
	TEMP_QUEUED(13, R.string.cdesc_temp_queued),
	TEMP_DOWNLOADING(14, R.string.cdesc_temp_downloading),
	TEMP_DOWNLOADED(15, R.string.cdesc_temp_downloaded),
	TEMP_ERROR(16, R.string.cdesc_temp_download_error),
	TEMP_PARTIAL(17, R.string.cdesc_temp_partially_downloaded),
	TEMP_UNAVAILABLE(18, R.string.cdesc_temp_not_available),
	TEMP_PARTIAL_CACHED(19, R.string.cdesc_temp_partially_cached),
	TEMP_CACHED(20, R.string.cdesc_temp_cached),
	TEMP_PARTIAL_CACHED2(21, R.string.cdesc_temp_cached),
	TEMP_OFFLINE(22, R.string.cdesc_temp_offline),
	TEMP_PARTIALLY_OFFLINE(23, R.string.cdesc_temp_partially_offline);

	public final int dbValue;
	public final int contentDescriptionResId;

	DownloadStatus(int dbValue, int contentDescriptionResId) {
		this.dbValue = dbValue;
		this.contentDescriptionResId = contentDescriptionResId;
	}

	/**
	 * This field is declared before the static block below, so it already exists when the block
	 * fills it. The constants themselves are created first, so values() is complete. A repeated
	 * dbValue would overwrite the earlier entry.
	 */
	private static final SparseArray<DownloadStatus> NUMBER_TO_TYPE_MAP = new SparseArray<DownloadStatus>();

	static {
		for (DownloadStatus t : DownloadStatus.values()) {
			NUMBER_TO_TYPE_MAP.put(t.dbValue, t);
		}
	}

	/**
	 * Lookup is keyed by the stored number: fromDbValue(13) returns TEMP_QUEUED, while 24 or -1
	 * find nothing and throw IllegalArgumentException.
	 */
	public static DownloadStatus fromDbValue(int dbValue) {
		DownloadStatus ret = NUMBER_TO_TYPE_MAP.get(dbValue);
		if (ret == null) {
			throw new IllegalArgumentException();
		} else {
			return ret;
		}
	}

}
