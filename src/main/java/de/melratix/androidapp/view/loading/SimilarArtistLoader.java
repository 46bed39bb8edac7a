/*
 * Fetches, in a single stage, the artists the API lists as similar to the given artist, looked up
 * by that artist's id. There is no local stage, and doSecondEntityLoad just returns null.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Artist;

public class SimilarArtistLoader extends TwoStageEntityListLoader<Artist> {

    private final Artist artist;

    public SimilarArtistLoader(Context context, Artist artist, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
        this.artist = artist;
    }

    @Override
    protected ImmutableList<Artist> doFirstEntityLoad() throws ApiException {
        // An ApiException propagates unchanged. The artist must be non-null, or getId throws a
        // NullPointerException here.
        return api.getSimilarArtist(artist.getId());
    }

    @Override
    protected ImmutableList<Artist> doSecondEntityLoad() {
        return null;
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }
}
