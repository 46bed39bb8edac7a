/*
 * Loads an artist's chart tracks straight from the API in one stage, with no local copy; it
 * reports no second stage, and its second-stage method returns null.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Artist;
import domain.models.Track;

public class ArtistChartsLoader extends TwoStageEntityListLoader<Track> {

    private final Artist artist;

    public ArtistChartsLoader(Context context, Artist artist, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
        this.artist = artist;
    }

    @Override
    protected ImmutableList<Track> doFirstEntityLoad() throws ApiException {
        // An API failure surfaces as ApiException from this first and only stage.
        return api.getArtistCharts(artist.getId());
    }

    @Override
    protected ImmutableList<Track> doSecondEntityLoad() {
        return null;
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }

}
