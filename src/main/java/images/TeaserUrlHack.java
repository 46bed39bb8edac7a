package images;

import android.util.SparseArray;

import com.google.common.base.Strings;

/**
 * Keeps a process-wide table of small and big URLs for each teaser id, filled by storeUrls and
 * read when teaser URLs are built.
 */
public final class TeaserUrlHack {
	private static final SparseArray<String>	SMALL_URLS	= new SparseArray<String>();
	private static final SparseArray<String>	BIG_URLS	= new SparseArray<String>();

	private TeaserUrlHack() {
	}

	public static void storeUrls(final long teaserId, final String smallUrl, final String bigUrl) {
		// Entries are keyed by the int cast of the id, so both tables use only the low 32 bits.
		SMALL_URLS.put((int) teaserId, smallUrl);
		BIG_URLS.put((int) teaserId, bigUrl);
	}

	public static String getSmallUrl(final long teaserId) {
		final String url = SMALL_URLS.get((int) teaserId);
		// A missing entry comes back as an empty string, never null.
		return Strings.nullToEmpty(url);
	}

	public static String getBigUrl(final long teaserId) {
		final String url = BIG_URLS.get((int) teaserId);
		return Strings.nullToEmpty(url);
	}
}
