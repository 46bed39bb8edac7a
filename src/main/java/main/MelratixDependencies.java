/*
 * Builds the application's dependency container: create constructs it over plain provider,
 * component and singleton stores and runs initialize before returning it. initialize registers
 * lazily evaluated named providers, attaches three modules, registers explicitly built instances,
 * then binds interfaces to implementation classes. The private factory methods assemble the
 * composite pieces: two HTTP clients with separate response caches, an analytics backend chosen by
 * whether a key is configured, and a layered image loader. Callers then invoke postInitialize,
 * which Main does after storing the container statically and calling allowAccess.
 */
package main;

import Permissions.PermissionPolicy;
import Permissions.RealPermissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;

import tasks.BackgroundTasks;
import tasks.RealBackgroundTasks;

import caching.CachedTrackData;
import caching.CachedTrackDataStimuli;
import caching.RealCachedTrackData;

import com.google.common.base.Strings;
import com.solo.v2.android.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.apache.OkApacheClient;
import com.squareup.picasso.OkHttpDownloader;

import configuration.AndroidApplicationConfiguration;
import configuration.AndroidStorageConfiguration;
import configuration.ApplicationConfiguration;
import configuration.StorageConfiguration;

import de.melratix.androidapp.DbModule;
import de.melratix.androidapp.EncoderModule;
import de.melratix.androidapp.MelratixModule;
import de.melratix.androidapp.downloadservice.DefaultDownloadManager;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.impl.DefaultMelratixApi;
import de.melratix.androidapp.model.db.AlbumsDb;
import de.melratix.androidapp.model.db.ArtistsDb;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.FavoritesDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.SearchDb;
import de.melratix.androidapp.model.db.TaggedEntitiesDb;
import de.melratix.androidapp.model.db.TeaserDb;
import de.melratix.androidapp.model.db.TrackTokenDb;
import de.melratix.androidapp.model.db.TrackUsageDb;
import de.melratix.androidapp.model.db.TrackingDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.db.UserDb;
import de.melratix.androidapp.model.db.impl.DefaultAlbumsDb;
import de.melratix.androidapp.model.db.impl.DefaultArtistsDb;
import de.melratix.androidapp.model.db.impl.DefaultDownloadDb;
import de.melratix.androidapp.model.db.impl.DefaultFavoritesDb;
import de.melratix.androidapp.model.db.impl.DefaultMyMusicDb;
import de.melratix.androidapp.model.db.impl.DefaultSearchDb;
import de.melratix.androidapp.model.db.impl.DefaultTaggedEntitiesDb;
import de.melratix.androidapp.model.db.impl.DefaultTeaserDb;
import de.melratix.androidapp.model.db.impl.DefaultTrackTokenDb;
import de.melratix.androidapp.model.db.impl.DefaultTrackingDb;
import de.melratix.androidapp.model.db.impl.DefaultTracksDb;
import de.melratix.androidapp.model.db.impl.DefaultUserDb;
import de.melratix.androidapp.model.db.impl.ProperMelratixDbHelper;
import de.melratix.androidapp.model.db.impl.MelratixDbHelper;
import de.melratix.androidapp.model.impl.DefaultAuthenticationManager;
import de.melratix.androidapp.model.impl.DefaultFavoritesManager;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.model.impl.DefaultTokenManager;
import de.melratix.androidapp.mymusicservice.MyMusicOperationQueue;
import de.melratix.androidapp.playerservice.AndroidRemoteClientController;
import de.melratix.androidapp.playerservice.RemoteClientController;
import de.melratix.androidapp.storage.MelratixStorageManager;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.util.FlurryAnalytics;
import de.melratix.androidapp.util.MainLooperAsyncBus;
import de.melratix.androidapp.util.NoopAnalytics;
import de.melratix.androidapp.util.OfflineModeAwareAnalytics;
import de.melratix.androidapp.webserver.CachingTracksManager;
import de.melratix.androidapp.webserver.RealCachingTracksManager;

import dependencies.Components;
import dependencies.OpenDependencies;
import dependencies.PlainComponents;
import dependencies.PlainProviders;
import dependencies.PlainSingletons;
import dependencies.Providers;
import dependencies.Singletons;

import domain.util.TimeProvider;

import downloads.covers.CoverDownloader;
import downloads.covers.RealCoverDownloader;
import downloads.covers.UseDownloadedImageForCoversIfAvailable;

import events.Bus;
import events.Events;
import events.RealEvents;

import files.AndroidFileSystem;
import files.FileSystem;

import images.CombinedLogicImages;
import images.ImageUrlGenerator;
import images.Images;
import images.PicassoImages;
import images.MelratixImageUrlGenerator;

import java.io.File;
import java.io.IOException;
import java.net.ResponseCache;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import logic.BackgroundModeLogic;
import logic.CacheLogic;
import logic.FullscreenModeLogic;
import logic.LoginLogic;
import logic.NotificationLogic;
import logic.OfflineModeLogic;
import logic.PermissionsLogic;
import logic.RealBackgroundModeLogic;
import logic.RealCacheLogic;
import logic.RealFullscreenModeLogic;
import logic.RealLoginLogic;
import logic.RealNotificationLogic;
import logic.RealOfflineModeLogic;
import logic.RealPermissionsLogic;
import logic.RealStorageLogic;
import logic.StorageLogic;

import misc.AndroidPlatform;
import misc.AndroidScheduling;
import misc.Failures;
import misc.LogOnlyFailures;
import misc.Platform;
import misc.Scheduling;

import online.AndroidConnectivity;
import online.Connectivity;

import org.apache.http.client.HttpClient;

import settings.CacheSettings;
import settings.PersistentSettings;
import settings.RealCacheSettings;
import settings.RealPersistentSettings;
import settings.RealUiSettings;
import settings.UiSettings;

import storage.AndroidStorage;
import storage.Storage;

import transport.HttpTransport;
import transport.OfflineModeAwareOkHttpClient;
import transport.OkApacheClientHttpTransport;

import util.HttpCacheUtils;

public class MelratixDependencies extends OpenDependencies {
	public static MelratixDependencies create(Context applicationContext) {
		// The constructor is private, so create is the only way to obtain an instance, and every
		// registration in initialize is in place before the caller sees it.
		MelratixDependencies result = new MelratixDependencies(new PlainProviders(), new PlainComponents(), new PlainSingletons());
		result.initialize(applicationContext);
		return result;
	}

	private MelratixDependencies(Providers providers, Components components, Singletons singletons) {
		super(providers, components, singletons);
	}

	private void initialize(Context applicationContext) {
		// This same "melratix" preferences instance is passed to the module, settings and storage
		// configuration below.
		final SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("melratix", Context.MODE_PRIVATE);
		// Resources feed only the application configuration registered below.
		final Resources resources = applicationContext.getResources();

		// URL pattern from a string resource, handed to MelratixImageUrlGenerator further down.
		final String photoUrlPattern = applicationContext.getString(R.string.melratix_photo_url);
		
		// Two independent clients, each with its own response cache directory: the api-cache
		// client backs HttpTransport, the Apache HttpClient adapter and CacheLogic, while the
		// images-cache client backs the Picasso downloader and is also given to CacheLogic.
		final OkHttpClient okHttpClient = createOkHttpClient(applicationContext, get(UiSettings.class), "api-cache");
		final OkHttpClient picassoOkHttpClient = createOkHttpClient(applicationContext, get(UiSettings.class), "images-cache");

		// Lazily evaluated providers
		register("DatabaseName", new Provider<String>() { @Override public String get() { return "melratix.db"; } } );
		// Returns the same captured preferences instance on every call.
		register(SharedPreferences.class, new Provider<SharedPreferences>() { @Override public SharedPreferences get() { return sharedPreferences; } } );
		// Inside the anonymous Provider an unqualified get would name Provider's own method, so
		// the outer container is reached through MelratixDependencies.this. StorageConfiguration
		// is looked up on each call, so the folder comes from whatever configuration is registered
		// when the provider runs, not when it was registered.
		register("TrackDownloadDir", new Provider<File>() { @Override public File get() { return MelratixDependencies.this.get(StorageConfiguration.class).track_download_folder(); } } );
		// Same pattern as above, but the cover folder is handed out as a String rather than a
		// File.
		register("CoverDownloadDir", new Provider<String>() { @Override public String get() { return MelratixDependencies.this.get(StorageConfiguration.class).cover_download_folder(); } } );

		
		// Bulk registrations from submodules
		attach(new MelratixModule(applicationContext, sharedPreferences));
		attach(new DbModule());
		attach(new EncoderModule());

		// Classes with explicitly created instances
		register(ApplicationConfiguration.class, new AndroidApplicationConfiguration(resources));
		// Each instance in this group is constructed right here, so the get arguments in its
		// constructor call are resolved at this point of the method rather than on first use.
		register(BackgroundTasks.class, new RealBackgroundTasks(get(Scheduling.class)));
		register(CachedTrackData.class, new RealCachedTrackData(get(DownloadManager.class), get(FavoritesManager.class), get(TokenManager.class)));
		// Delegates to createCachingTracksManager, which pulls six collaborators from the
		// container.
		register(CachingTracksManager.class, createCachingTracksManager());
		register(Connectivity.class, new AndroidConnectivity(get(Platform.class), get(Scheduling.class), get(Events.class)));
		register(CoverDownloader.class, new RealCoverDownloader(get(Storage.class), get(FileSystem.class), get(Images.class)));
		// Events relies on the same Scheduling component as BackgroundTasks and Connectivity.
		register(Events.class, new RealEvents(get(Scheduling.class)));
		register(Failures.class, new LogOnlyFailures());
		register(FileSystem.class, new AndroidFileSystem());
		// Transport over the api-cache client, sharing that client and its response cache with the
		// HttpClient adapter registered later.
		register(HttpTransport.class, new OkApacheClientHttpTransport(okHttpClient));
		// Image loader assembled in createImages; downloads go through the images-cache client.
		register(Images.class, createImages(applicationContext, get(ImageUrlGenerator.class), new OkHttpDownloader(picassoOkHttpClient)));
		register(ImageUrlGenerator.class, new MelratixImageUrlGenerator(photoUrlPattern, applicationContext));
		register(PermissionPolicy.class, new RealPermissions());
		register(PersistentSettings.class, new RealPersistentSettings(applicationContext, "melratix", sharedPreferences));
		register(Platform.class, new AndroidPlatform(applicationContext));
		// Scheduling is bound to the main thread's Looper.
		register(Scheduling.class, new AndroidScheduling(Looper.getMainLooper()));
		register(Storage.class, new AndroidStorage());
		register(StorageConfiguration.class, new AndroidStorageConfiguration(applicationContext, sharedPreferences));
		// UiSettings combines the bus, persistent settings and the offline, background and
		// fullscreen mode logics.
		register(UiSettings.class, new RealUiSettings(get(Bus.class), get(PersistentSettings.class), get(OfflineModeLogic.class), get(BackgroundModeLogic.class), get(FullscreenModeLogic.class)));

		// Receives both HTTP clients, so it has access to the api-cache and images-cache response
		// caches alike.
		register(CacheLogic.class, new RealCacheLogic(okHttpClient, picassoOkHttpClient));
		register(LoginLogic.class, new RealLoginLogic());
		register(NotificationLogic.class, new RealNotificationLogic());
		register(OfflineModeLogic.class, new RealOfflineModeLogic());
		register(BackgroundModeLogic.class, new RealBackgroundModeLogic());
		register(FullscreenModeLogic.class, new RealFullscreenModeLogic());
		register(PermissionsLogic.class, new RealPermissionsLogic());
		register(StorageLogic.class, new RealStorageLogic(get(SharedPreferences.class), applicationContext, get(StorageConfiguration.class)));
		// Apache-style HttpClient adapter wrapping the same OkHttpClient instance used by
		// HttpTransport.
		register(HttpClient.class, new OkApacheClient(okHttpClient));
		// Backend picked by createAnalytics from the configured Flurry key.
		register(Analytics.class, createAnalytics(applicationContext, get(UiSettings.class)));
		register(AuthenticationManager.class, new DefaultAuthenticationManager(get(Bus.class), get(SharedPreferences.class), get(UserDb.class)));

		// Simple classes
		register(Bus.class, new MainLooperAsyncBus("The Bus"));

		// Classes registered by implementation type
		register(DownloadManager.class, DefaultDownloadManager.class);
		// From here on interfaces are bound to implementation classes instead of ready instances;
		// how those classes are instantiated is left to the container.
		register(FavoritesManager.class, DefaultFavoritesManager.class);
		register(MyMusicManager.class, DefaultMyMusicManager.class);
		register(MelratixApi.class, DefaultMelratixApi.class);
		// Exception within this group: the helper is registered as an instance built by
		// createMelratixDbHelper.
		register(MelratixDbHelper.class, createMelratixDbHelper(applicationContext));
		register(StorageManager.class, MelratixStorageManager.class);
		register(TokenManager.class, DefaultTokenManager.class);

		// Db access classes
		register(AlbumsDb.class, DefaultAlbumsDb.class);
		register(ArtistsDb.class, DefaultArtistsDb.class);
		register(DownloadDb.class, DefaultDownloadDb.class);
		register(FavoritesDb.class, DefaultFavoritesDb.class);
		register(MyMusicDb.class, DefaultMyMusicDb.class);
		register(UserDb.class, DefaultUserDb.class);
		register(SearchDb.class, DefaultSearchDb.class);
		register(TaggedEntitiesDb.class, DefaultTaggedEntitiesDb.class);
		register(TeaserDb.class, DefaultTeaserDb.class);
		register(TrackingDb.class, DefaultTrackingDb.class);
		register(TracksDb.class, DefaultTracksDb.class);
		register(TrackTokenDb.class, DefaultTrackTokenDb.class);

		register(CacheSettings.class, RealCacheSettings.class);
		register(RemoteClientController.class, AndroidRemoteClientController.class);
	}
	
	/**
	 * Gathers the storage manager, file system, track-usage and download databases, time provider
	 * and executor service from the container at the moment it is called.
	 */
	private RealCachingTracksManager createCachingTracksManager() {
		return new RealCachingTracksManager(get(StorageManager.class), get(FileSystem.class), get(TrackUsageDb.class), get(DownloadDb.class), get(TimeProvider.class), get(ExecutorService.class));
	}

	/**
	 * A null or empty flurry_api_key yields NoopAnalytics; any other value, say "abc", yields a
	 * FlurryAnalytics with that key wrapped in OfflineModeAwareAnalytics.
	 */
	private static Analytics createAnalytics(Context applicationContext, UiSettings uiSettings) {
		final String flurryApiKey = applicationContext.getString(R.string.flurry_api_key);
		Analytics analytics;
		
		if (Strings.isNullOrEmpty(flurryApiKey)) {
			analytics = new NoopAnalytics();
		} else {
			analytics = new OfflineModeAwareAnalytics(applicationContext, new FlurryAnalytics(flurryApiKey));
		}
		
		return analytics;
	}
	
	/**
	 * One PicassoImages instance serves both layers: it is wrapped, together with the
	 * CoverDownloader, by UseDownloadedImageForCoversIfAvailable, and is also passed directly as
	 * the second argument of CombinedLogicImages.
	 */
	private Images createImages(Context applicationContext, ImageUrlGenerator imageUrlGenerator, OkHttpDownloader okHttpDownloader) {
		final PicassoImages picassoImages = new PicassoImages(imageUrlGenerator, okHttpDownloader, applicationContext, this.get(FileSystem.class));
		final UseDownloadedImageForCoversIfAvailable useDownloadedImageForCoversIfAvailable = new UseDownloadedImageForCoversIfAvailable(get(CoverDownloader.class), picassoImages);
		return new CombinedLogicImages(useDownloadedImageForCoversIfAvailable, picassoImages);
	}

	/**
	 * Wraps UiSettings in an OfflineModeAwareOkHttpClient and installs a response cache under
	 * cacheDir only if the new client reports none, so a cache it already carries is kept; if
	 * installation fails the client is returned without one.
	 */
	private static OkHttpClient createOkHttpClient(Context applicationContext, UiSettings uiSettings, String cacheDir) {
		final OkHttpClient okHttpClient = new OfflineModeAwareOkHttpClient(uiSettings);

		if (okHttpClient.getResponseCache() == null) {
			installResponseCache(applicationContext, okHttpClient, cacheDir);
		}
		
		return okHttpClient;
	}

	/**
	 * Installs the HTTP response cache for the given cache type; failures are ignored.
	 */
	private static void installResponseCache(Context applicationContext, OkHttpClient okHttpClient, String cacheDir) {
		try {
			// HttpCacheUtils resolves the cache for this context and directory name;
			// setResponseCache runs only if that succeeds.
			ResponseCache cache = HttpCacheUtils.getCacheFor(applicationContext, cacheDir);
			okHttpClient.setResponseCache(cache);
		} catch (IOException ignored) {
		}
	}

	private ProperMelratixDbHelper createMelratixDbHelper(Context applicationContext) {
		// The second constructor argument is null. The database name is supplied through a
		// Provider that calls the static Main.get only when invoked, so it works only after Main
		// has stored the container; with the registration above it yields "melratix.db".
		return new ProperMelratixDbHelper(applicationContext, null, new Provider<String>() { @Override public String get() { return Main.get("DatabaseName"); } });
	}

	/**
	 * Main calls this after storing the container and calling allowAccess. The
	 * CachedTrackDataStimuli is built from cached track data and the bus without keeping a
	 * reference, and the MyMusicOperationQueue is requested only to have it resolved, its result
	 * being discarded.
	 */
	public void postInitialize() {
		new CachedTrackDataStimuli(get(CachedTrackData.class), get(Bus.class));
		get(MyMusicOperationQueue.class);
	}
}
