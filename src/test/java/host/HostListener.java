package host;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Test-host set-up, registered with surefire: each test starts the app as a new process would. The
 * URL stream handler factory that the Application installs once per process is cleared before the
 * next test's Application starts. And, as on a device, an uncaught exception has a default handler
 * to reach (the app's own handler passes each one on to it): it prints the exception. The JDK's TLS
 * is set up before Robolectric puts Conscrypt first among the security providers, whose EC
 * parameters the JDK's start-up can't use.
 */
public class HostListener extends RunListener {

	@Override public void testRunStarted(Description description) throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		SSLContext.getDefault().createSSLEngine();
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
