/*
 * Static helpers for the on-disk track cache. A finished track lives in the tracks directory under
 * its cache key, and an unfinished one is kept in a separate busy file until it is renamed into
 * place. The mere existence of the keyed file counts as a completed download.
 */
package de.melratix.androidapp.downloadservice;

import com.google.common.io.Closer;

import domain.models.Track;

import java.io.File;
import java.io.IOException;

public final class TrackCacheUtils {
	private TrackCacheUtils() {
	}

	public static void markDownloadComplete(File tracksDirectory, File busyTrackFile, Track track) throws IOException {
		// A null busy file is a no-op. A failed rename throws, so the caller treats the download
		// as failed and the busy file stays where it is.
		if (busyTrackFile != null){
			if (!busyTrackFile.renameTo(new File(tracksDirectory.getAbsolutePath() + File.separator + track.getCacheKey()))) {
				throw new IOException("Could not rename " + busyTrackFile.getAbsolutePath());
			}
		}
	}

	public static boolean isDownloadComplete(File trackFile) {
		boolean isDownloadComplete = false;

		if (new File(trackFile.getAbsolutePath()).exists()) {
			isDownloadComplete = true;
		}

		return isDownloadComplete;

	}

	public static boolean isTrackAvailable(File tracksDirectory, Track track) {
		boolean isTrackAvailable = false;

		// A null directory yields false without building any path.
		if (tracksDirectory != null) {
			Closer closer = Closer.create();
			try {
				File trackFile = new File(tracksDirectory.getAbsolutePath() + File.separator + track.getCacheKey());

				if (trackFile != null && isDownloadComplete(trackFile)) {
					isTrackAvailable = true;
				}
			} finally {
				try {
					closer.close();
				} catch (IOException e) {
					// ignored
				}
			}

		}

		return isTrackAvailable;
	}

}
