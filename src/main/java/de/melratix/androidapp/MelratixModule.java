/*
 * Supplies app-wide objects for injection: the application context, Android system services,
 * strings read from resources, a timestamp formatter, a shared worker pool, a disk-backed queue of
 * music-library operations and a media player chosen by platform level. Most providers read from
 * the context or the shared preferences passed to the two-argument constructor. The injected
 * appVersion field must be filled before providesMediaPlayer runs, because the newer player
 * receives it.
 */
package de.melratix.androidapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solo.v2.android.R;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.SerializedConverter;

import dagger.Provides;

import de.melratix.androidapp.downloadservice.DownloadService;
import de.melratix.androidapp.mymusicservice.MyMusicOperation;
import de.melratix.androidapp.mymusicservice.MyMusicOperationQueueService;
import de.melratix.androidapp.playerservice.MelratixMediaPlayer;
import de.melratix.androidapp.playerservice.impl.AndroidMelratixMediaPlayer;
import de.melratix.androidapp.playerservice.impl.MelratixExoPlayer;
import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.util.DefaultTimeProvider;
import de.melratix.androidapp.util.FlurryAnalytics;
import de.melratix.androidapp.util.NoopAnalytics;

import domain.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Provides bindings for objects which may be useful lots of places in the application.
 */
@Deprecated
public class MelratixModule {

	/**
	 * Matches any single non-digit character. providesVersion deletes every match, so a version
	 * name of "2.10.1" becomes "2101".
	 */
	private static final Pattern VERSION_REGEX = Pattern.compile("[^\\d]");

	private final Context appContext;
	private final SharedPreferences sharedPreferences;

	/**
	 * Filled by field injection, not by either constructor, so it stays null until the graph has
	 * injected this module.
	 */
	@Inject
	@Named("Version")
	String appVersion;

	/**
	 * Creates a new instance with the given application context.
	 *
	 * @param appContext the application context
	 * @param sharedPreferences shared preferences
	 */
	public MelratixModule(Context appContext, SharedPreferences sharedPreferences) {
		this.appContext = appContext;
		this.sharedPreferences = sharedPreferences;
	}

	/**
	 * Creates a new instance without context and preferences.
	 */
	public MelratixModule() {
		// With both fields null, any provider that reads the context or preferences throws
		// NullPointerException. Only the providers that build plain objects work on such an
		// instance.
		this.appContext = null;
		this.sharedPreferences = null;
	}

	@Provides
	@Named("appcontext")
	public final Context providesContext() {
		return appContext;
	}

	@Provides
	public final TimeProvider provideTimeProvider() {
		return new DefaultTimeProvider();
	}

	@Provides
	public final DateTimeFormatter providesTimeFormatter() {
		// Prints four-digit year, two-digit month, day, hour, minute and second, then an offset
		// with a colon, for example +02:00. The null zero-offset text makes UTC print as +00:00
		// rather than Z.
		return new DateTimeFormatterBuilder()
				.appendYear(4, 4).appendLiteral('-').appendMonthOfYear(2)
				.appendLiteral('-').appendDayOfMonth(2).appendLiteral('T')
				.appendHourOfDay(2).appendLiteral(':').appendMinuteOfHour(2)
				.appendLiteral(':').appendSecondOfMinute(2)
				.appendTimeZoneOffset(null, true, 2, 2).toFormatter();
	}

	@Provides
	@Named("Endpoint")
	public final String providesEndpoint() {
		// The preference defaults to true, so an install with no stored "https_endpoint" gets the
		// HTTPS endpoint; only a stored false selects the HTTP one.
		boolean https = sharedPreferences.getBoolean("https_endpoint", true);
		if (https) {
			return appContext.getString(R.string.https_endpoint);
		}
		return appContext.getString(R.string.http_endpoint);
	}

	@Provides
	@Named("ApiEndpoint")
	public final String providesApiEndPoint() {
		return appContext.getString(R.string.api_endpoint);
	}

	@Provides
	@Named("DeviceOrApplication")
	public final String providesDeviceOrApplication() {
		return appContext.getString(R.string.device_or_application);
	}

	@Provides
	@Singleton
	public final ExecutorService providesExecutorService() {
		// Threads are named Executor-0, Executor-1 and so on, in order of creation.
		ThreadFactory threadFactory = new ThreadFactoryBuilder()
				.setNameFormat("Executor-%d")
				.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					// Only exceptions that escape a task passed to execute reach this handler;
					// submit captures them in the returned Future instead.
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						// we ignore all exceptions, so when one task failed it does not break all
					}
				}).build();
		// Three fixed threads serve everything: a fourth concurrent task waits in the pool's
		// unbounded queue. Because of @Singleton, every injectee shares this pool.
		return Executors.newFixedThreadPool(3, threadFactory);
	}

	@Provides
	@Named("Version")
	public final String providesVersion() {

		try {
			// Looks up this app's own package. The checked NameNotFoundException is wrapped
			// unchecked so the provider needs no throws clause.
			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(
					appContext.getApplicationInfo().packageName, PackageManager.GET_META_DATA);

			String version = packageInfo.versionName;
			//Strip every non-digit character from the version name
			version = VERSION_REGEX.matcher(version).replaceAll("");

			return version;
		}
		catch (PackageManager.NameNotFoundException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Provides
	public final ObjectQueue<MyMusicOperation> provideQueueDelegate() {

		// Kept in internal storage, so the queued operations survive restarts of the process.
		File queueFile = new File(appContext.getFilesDir(), "my_music_task_queue");
		try {
			// Entries are written with Java serialization, so the stored operations must stay
			// compatible with the MyMusicOperation class.
			FileObjectQueue.Converter<MyMusicOperation> converter = new SerializedConverter<>();
			return new FileObjectQueue<MyMusicOperation>(queueFile, converter);
		}
		catch (IOException e) {
			throw new RuntimeException("Unable to create file queue.", e);
		}
	}

	@Provides
	@Named("SecretKey")
	public final String providesSecretKey() {
		return appContext.getString(R.string.secret);
	}

	@Provides
	@Named("PhotoUrlPattern")
	public final String providePhotoUrlPattern() {
		return appContext.getString(R.string.melratix_photo_url);
	}

	@Provides
	public final NotificationManager providesNotificationManager() {
		return (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Provides
	public final ConnectivityManager providesConnectivityManager() {
		return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Provides
	@Named("ConnectivityListeningServices")
	public final ImmutableList<Class> providesListOf() {
		// Returns the two service classes registered under this qualifier. The list is immutable,
		// so consumers cannot add or remove entries.
		return ImmutableList.of(MyMusicOperationQueueService.class, DownloadService.class);
	}
	
	public final Analytics providesAnalytics() {
		// An empty or missing key in resources selects the no-op implementation, so nothing is
		// sent to Flurry.
		String flurryKey = appContext.getString(R.string.flurry_api_key);
		if (Strings.isNullOrEmpty(flurryKey)) {
			return new NoopAnalytics();
		}
		return new FlurryAnalytics(flurryKey);
	}

	@Provides
	@Singleton
	public final MelratixMediaPlayer providesMediaPlayer() {
		// Platform level 16 and above gets the ExoPlayer-based player, which also needs appVersion
		// and preferences. Older devices fall back to the platform MediaPlayer wrapper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return new MelratixExoPlayer(appContext, appVersion, sharedPreferences);
		}
		return new AndroidMelratixMediaPlayer(appContext);
	}

	@Provides
	@Singleton
	public final Random providesRandom() {
		// One unseeded Random is shared by the whole graph. java.util.Random is thread-safe, so
		// concurrent callers contend on it.
		return new Random();
	}

}
