package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.MyArtistsUpdatedEvent;

import domain.models.Artist;

/**
 * <p>{@link MyMusicLoader} implementation that loads all the {@link Artist}s in collection from the user mark as
 * favorites or downloads.</p>
 */
public class MyArtistsLoader extends MyMusicLoader<Artist> {

    /**
     * <p>Constructor.</p>
     * @param context   of this loader
     */
    public MyArtistsLoader(Context context, CachedTrackData trackData) {
        super(context, trackData);
    }

    @Override
    protected ImmutableList<Artist> getEntityObjects() {
        // This is the same source as the Artist group of the logged-in user in
        // FavouriteEntitiesLoader.
        return myMusicManager.getArtists();

    }

    /**
     * Called through the Otto bus on MyArtistsUpdatedEvent. onContentChanged makes the loader load
     * again.
     */
    @Subscribe public void myArtistsUpdated(MyArtistsUpdatedEvent event) {
        onContentChanged();
    }
}
