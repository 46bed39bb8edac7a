/*
 * Logs an error through LOG and expects exactly one .stacktrace file holding its exception in the
 * app's files directory. After offline mode is switched on, a second error must leave that count
 * at one.
 */
package util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import main.Main;
import settings.UiSettings;
import util.LOG;

/** A logged error becomes a HockeyApp crash report, kept for the next upload; none is made in offline mode. */
@RunWith(RobolectricTestRunner.class)
public class HockeyAppLogSinkTest {

	@Test public void loggedErrorsBecomeCrashReportsExceptInOfflineMode() throws Exception {
		LOG.error(new IllegalStateException("cover missing"), "Loading %s failed", "a cover");
		assertEquals(1, reports().length);
		String report = new String(Files.readAllBytes(reports()[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(report.contains("java.lang.IllegalStateException: cover missing"));

		Main.get(UiSettings.class).activateOfflineMode();
		LOG.error(new IllegalStateException("playlist missing"), "Loading %s failed", "a playlist");
		assertEquals(1, reports().length);
	}

	/**
	 * Only names ending in .stacktrace count, so other files in the files directory don't change
	 * the totals the test compares.
	 */
	private static File[] reports() {
		return RuntimeEnvironment.getApplication().getFilesDir().listFiles(new FilenameFilter() {
			@Override public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		});
	}
}
