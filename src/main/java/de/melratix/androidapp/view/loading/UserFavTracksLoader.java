package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.MyTracksUpdatedEvent;
import de.melratix.androidapp.model.TokenManager;

import domain.models.Track;
import domain.models.TrackToken;

import java.util.Map;

import javax.inject.Inject;

public class UserFavTracksLoader extends MyMusicLoader<Track>
{
    @Inject
    TokenManager tokenManager;

    private CurrentProfile currentProfile;

    private final Map<Track, TrackToken> trackTokens = Maps.newHashMap();

    public UserFavTracksLoader(Context context, CachedTrackData cachedTrackData, CurrentProfile currentProfile)
    {
        super(context, cachedTrackData);
        this.currentProfile = currentProfile;
    }

    @Override
    protected ImmutableList<Track> getEntityObjects() {
        ImmutableList<Track> ilTracks = null;
        // Two calls in order: favourite track ids, then the tracks for those ids. Any failure is
        // thrown on, so the loader delivers an error result.
        try
        {
            // ImmutableList.copyOf throws on null elements, and that exception is thrown on below.
            ImmutableList<Long> ilTrackIds = ImmutableList.<Long>copyOf(api.getUserFavTracks(currentProfile.profileOfFan.getFanUsername()));
            ilTracks = api.getTracksById(ilTrackIds);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        return ilTracks;
    }

    /**
     * A track update event triggers a reload through onContentChanged.
     */
    @Subscribe
    public void myTracksUpdated(MyTracksUpdatedEvent event) {
        onContentChanged();
    }
}
