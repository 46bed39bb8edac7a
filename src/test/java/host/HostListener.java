package host;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Test-host set-up, registered with surefire: Robolectric runs on Guava 33, while the app, loaded
 * in Robolectric's sandbox from java.class.path, gets the Guava 17 it is written against. And each
 * test starts the app as a new process would: the URL stream handler factory that the
 * Application installs once per process is cleared before the next test's Application starts.
 */
public class HostListener extends RunListener {

	@Override public void testRunStarted(Description description) {
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = new File(entry).getName();
			if (!name.startsWith("guava-") && !name.startsWith("failureaccess-")) {
				classPath.append(entry).append(File.pathSeparator);
			}
		}
		System.setProperty("java.class.path", classPath + System.getProperty("sandbox.guava"));
	}

	@Override public void testStarted(Description description) throws Exception {
		Field factory = URL.class.getDeclaredField("factory");
		factory.setAccessible(true);
		factory.set(null, null);
		Field handlers = URL.class.getDeclaredField("handlers");
		handlers.setAccessible(true);
		((Map<?, ?>) handlers.get(null)).clear();
	}
}
