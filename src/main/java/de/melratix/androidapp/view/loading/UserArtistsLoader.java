package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.MyArtistsUpdatedEvent;

import domain.models.Artist;

public class UserArtistsLoader extends MyMusicLoader<Artist> {
    private CurrentProfile currentProfile;

    public UserArtistsLoader(Context context, CachedTrackData cachedTrackData, CurrentProfile currentProfile) {
        super(context, cachedTrackData);
        this.currentProfile = currentProfile;
    }

    @Override
    protected ImmutableList<Artist> getEntityObjects() {
        ImmutableList<Artist> ilArtist = null;
        // Two calls in order: favourite artist ids by username, then the artists for those ids. A
        // failure in either is thrown on, so the loader delivers an error result.
        try {
            ImmutableList<Long> ilIds = api.getUserFavArtists(currentProfile.profileOfFan.getFanUsername());
            ilArtist = api.getArtistsById(ilIds);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ilArtist;
    }

    /**
     * An artist update event triggers a reload through onContentChanged.
     */
    @Subscribe
    public void myArtistsUpdated(MyArtistsUpdatedEvent event) {
        onContentChanged();
    }
}
