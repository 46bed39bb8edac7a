package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.MyAlbumsUpdatedEvent;

import domain.models.Album;

public class UserAlbumsLoader extends MyMusicLoader<Album> {
    private CurrentProfile currentProfile;

    public UserAlbumsLoader(Context context, CachedTrackData cachedTrackData, CurrentProfile currentProfile) {
        super(context, cachedTrackData);
        this.currentProfile = currentProfile;
    }

    @Override
    protected ImmutableList<Album> getEntityObjects() {
        ImmutableList<Album> ilAlbums = null;
        // Two calls in order: favourite album ids by username, then the albums for those ids. A
        // failure in either is thrown on, so the loader delivers an error result.
        try {
            ImmutableList<Long> ilIds = api.getUserFavAlbums(currentProfile.profileOfFan.getFanUsername());
            ilAlbums = api.getAlbumsById(ilIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ilAlbums;
    }

    /**
     * An album update event triggers a reload through onContentChanged.
     */
    @Subscribe
    public void myAlbumsUpdated(MyAlbumsUpdatedEvent event) {
        onContentChanged();
    }
}
