/*
 * Loads an artist's fans straight from the API in one stage, with no local copy; it reports no
 * second stage, and its second-stage method returns null.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Artist;
import domain.models.Fan;

public class ArtistFansLoader extends TwoStageEntityListLoader<Fan> {

    private final Artist artist;

    public ArtistFansLoader(Context context, Artist artist, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
        this.artist = artist;
    }

    @Override
    protected ImmutableList<Fan> doFirstEntityLoad() throws ApiException {
        // An API failure surfaces as ApiException from this first and only stage.
        return api.getArtistFans(artist.getId());
    }

    @Override
    protected ImmutableList<Fan> doSecondEntityLoad() {
        return null;
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }

}
