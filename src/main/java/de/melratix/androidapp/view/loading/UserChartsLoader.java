/*
 * Loads the current fan's chart tracks from the api in a single stage. hasSecondStage returns
 * false, and doSecondTrackLoad throws IllegalStateException if it is called anyway.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;

import domain.models.Track;

public class UserChartsLoader extends TwoStageTrackListLoader
{
    /**
     * Read on every load, so profileOfFan must be set by then.
     */
    private CurrentProfile currentProfile;

    public UserChartsLoader(Context context, CachedTrackData cachedTrackData, CurrentProfile currentProfile) {
        super(context, cachedTrackData);
        this.currentProfile = currentProfile;
    }

    @Override
    protected boolean hasSecondStage()
    {
        return false;
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad()
    {
        ImmutableList<Track> ilTracks = null;
        // Any failure, including a null profileOfFan, is rethrown wrapped in a RuntimeException.
        try
        {
            ilTracks = api.getUserCharts(currentProfile.profileOfFan.getFanUsername());
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        return ilTracks;
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws Exception
    {
        // Reaching this means a caller ignored hasSecondStage, which returns false here.
        throw new IllegalStateException("Must not call doSecondLoad if hasSecondStage returns false");
    }
}
