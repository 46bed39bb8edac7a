/*
 * Binds each of the thirteen database interfaces to its Default implementation, so code that asks
 * for an interface receives the object that the injection graph builds for the matching Default
 * class. Every method returns its argument unchanged and holds no state of its own. Adding a new
 * store takes three steps: import its interface and its Default class, then add one more method of
 * the same shape.
 */
package de.melratix.androidapp;

import dagger.Provides;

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
import de.melratix.androidapp.model.db.impl.DefaultTrackUsageDb;
import de.melratix.androidapp.model.db.impl.DefaultTrackingDb;
import de.melratix.androidapp.model.db.impl.DefaultTracksDb;
import de.melratix.androidapp.model.db.impl.DefaultUserDb;

public class DbModule {

	/**
	 * Dagger matches a binding by its return type and qualifier, not by the method name. Because
	 * of that, each parameter type here must be one that the graph itself can build.
	 */
	@Provides
	public final UserDb providesUserDb(DefaultUserDb impl) {
		return impl;
	}

	@Provides
	public final MyMusicDb providesMyMusicDb(DefaultMyMusicDb impl) {
		return impl;
	}

	@Provides
	public final TaggedEntitiesDb providesTaggedEntitiesDb(DefaultTaggedEntitiesDb impl) {
		return impl;
	}

	@Provides
	public final SearchDb providesSearchDb(DefaultSearchDb impl) {
		return impl;
	}

	@Provides
	public final TeaserDb providesTeaserDb(DefaultTeaserDb impl) {
		return impl;
	}

	@Provides
	public final TrackingDb providesTrackingDb(DefaultTrackingDb impl) {
		return impl;
	}

	@Provides
	public final AlbumsDb providesAlbumsDb(DefaultAlbumsDb impl) {
		return impl;
	}

	@Provides
	public final FavoritesDb providesFavoritesDb(DefaultFavoritesDb impl) {
		return impl;
	}

	@Provides
	public final ArtistsDb providesArtistsDb(DefaultArtistsDb impl) {
		return impl;
	}

	@Provides
	public final DownloadDb providesDownloadDb(DefaultDownloadDb impl) {
		return impl;
	}

	@Provides
	public final TrackTokenDb providesTrackTokenDb(DefaultTrackTokenDb impl) {
		return impl;
	}

	@Provides
	public final TracksDb providesTracksDb(DefaultTracksDb impl) {
		return impl;
	}

	/**
	 * The singular "provide" prefix has no effect; this binding is found through its TrackUsageDb
	 * return type, just like the others.
	 */
	@Provides
	public final TrackUsageDb provideTrackUsageDb(DefaultTrackUsageDb impl) {
		return impl;
	}


}
