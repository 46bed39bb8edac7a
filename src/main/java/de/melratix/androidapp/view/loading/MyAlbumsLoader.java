package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.MyAlbumsUpdatedEvent;

import domain.models.Album;

/**
 * <p>{@link MyMusicLoader} implementation that loads all the {@link Album}s the user has marked as favorites or
 * downloads.</p>
 */
public class MyAlbumsLoader extends MyMusicLoader<Album> {

    /**
     * <p>Constructor.</p>
     * @param context   of this loader
     */
    public MyAlbumsLoader(Context context, CachedTrackData trackData) {
        super(context, trackData);
    }

    @Override
    protected ImmutableList<Album> getEntityObjects() {
        // Returns favourites and downloads together, unlike getAllFavAlbums in MyFavAlbumsLoader.
        return myMusicManager.getAllAlbums();
    }

    /**
     * Called through the Otto bus on MyAlbumsUpdatedEvent. onContentChanged makes the loader load
     * again.
     */
    @Subscribe public void myAlbumsUpdated(MyAlbumsUpdatedEvent event) {
        onContentChanged();
    }
}
