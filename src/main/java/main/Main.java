/*
 * Application entry point that builds the process-wide dependency container and exposes it through
 * static lookups. onCreate runs a fixed sequence in which every step after createDependencies
 * reaches components through get, so the container must be stored first.
 */
package main;

import android.app.ActivityManager;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import de.melratix.androidapp.InjectedApplication;
import de.melratix.androidapp.PreferenceVersioner;

import dependencies.Dependencies;
import dependencies.LazyProxy;

import events.ApplicationStart;
import events.Events;

import java.util.HashMap;
import java.util.concurrent.Callable;

import settings.UiSettings;

import util.LOG;
import util.log.AndroidLogSink;
import util.log.ChainedLogSink;
import util.log.HockeyAppLogSink;
import util.log.OfflineModeAwareLogSink;

public class Main extends InjectedApplication {
	/**
	 * Set once in createDependencies; any lookup that reaches it earlier throws a
	 * NullPointerException.
	 */
	private static Dependencies dependencies;

	public static <T> T get(final Class<T> componentClass) {
		// Interfaces get a CACHED lazy proxy whose Callable reads the static field only when it is
		// invoked, so the proxy can be handed out early; classes are resolved immediately.
		if (componentClass.isInterface()) {
			return LazyProxy.createFor(LazyProxy.Mode.CACHED, componentClass, new Callable<T>() {
				@Override public T call() throws Exception {
					return dependencies.get(componentClass);
				}
			});
		}

		return dependencies.get(componentClass);
	}

	@Deprecated
	public static <T> T get(String dependencyName) {
		return dependencies.get(dependencyName);
	}

	@Deprecated // use Main.get() instead
	@Override
	public void inject(Object object) {
		dependencies.attach(object);
	}

	@Override public void onCreate() {
		super.onCreate();

		activateStrictModeForDebugBuilds();
		installLogOnlyUncaughtExceptionHandler();
		createDependencies(this);
		installChainedLogSink();
		executeEarlyVersionCheck();
		logMemoryClass();
		triggerApplicationStartEvent();
	}

	private void activateStrictModeForDebugBuilds() {
	}

	private void installLogOnlyUncaughtExceptionHandler() {
		// Captures the handler present at install time and forwards each uncaught exception to it.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException(Thread thread, Throwable ex) {
				previousHandler.uncaughtException(thread, ex);
			}
		});
	}

	private void installChainedLogSink() {
		// The double-brace initializer adds Android logging and a HockeyApp sink wrapped in an
		// offline-mode-aware sink that reads UiSettings, which needs the container.
		LOG.logSink = new ChainedLogSink() {{
			add(new AndroidLogSink());
			add(new OfflineModeAwareLogSink(new HockeyAppLogSink(Main.this), Main.get(UiSettings.class)));
		}};
	}

	private void createDependencies(Context applicationContext) {
		MelratixDependencies deps = MelratixDependencies.create(applicationContext);
		// Stored before allowAccess and postInitialize so that code calling back through the
		// static get, such as the database-name provider, finds it.
		dependencies = deps;
		deps.allowAccess();
		deps.postInitialize();
	}

	private void executeEarlyVersionCheck() {
		get(PreferenceVersioner.class).checkVersion();
	}

	private void logMemoryClass()
	{
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	}

	private void triggerApplicationStartEvent() {
		get(Events.class).post(new ApplicationStart());
	}

	HashMap<Object, Tracker> mTrackers = new HashMap<Object, Tracker>();

	public static String GoogleAnalyticsID = "UA-00000000-0";
	public static int GoogleAnalyticsShouldEnalbeAdId = 0;

}
