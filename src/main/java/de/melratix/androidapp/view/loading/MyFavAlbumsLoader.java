package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.MyAlbumsUpdatedEvent;

import domain.models.Album;

/**
 * <p>{@link MyMusicLoader} implementation that loads all the {@link Album}s the user has marked as favorites.</p>
 */
public class MyFavAlbumsLoader extends MyMusicLoader<Album> {

    /**
     * <p>Constructor.</p>
     * @param context   of this loader
     */
    public MyFavAlbumsLoader(Context context, CachedTrackData trackData) {
        super(context, trackData);
    }

    @Override
    protected ImmutableList<Album> getEntityObjects() {
        // Returns favourites only, while MyAlbumsLoader also includes downloads.
        return myMusicManager.getAllFavAlbums();
    }

    /**
     * Shares MyAlbumsUpdatedEvent with MyAlbumsLoader, so both loaders reload on the same event.
     */
    @Subscribe public void myAlbumsUpdated(MyAlbumsUpdatedEvent event) {
        onContentChanged();
    }
}
