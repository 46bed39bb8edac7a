/*
 * Loads artists for a tag in two stages: first from the local TaggedEntitiesDb, then from the API.
 * The API result replaces the stored list for that tag before it is returned.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TaggedEntitiesDb;
import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Artist;

import javax.inject.Inject;

public class TaggedArtistsLoader extends TwoStageEntityListLoader<Artist> {

    @Inject
    TaggedEntitiesDb taggedEntitiesDb;

    private final String tag;

    public TaggedArtistsLoader(Context context, String tag, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
        this.tag = tag;
    }

    @Override
    protected ImmutableList<Artist> doFirstEntityLoad() throws DbException {
        return taggedEntitiesDb.getTaggedArtists(tag);
    }

    @Override
    protected ImmutableList<Artist> doSecondEntityLoad() throws ApiException, DbException {
        ImmutableList<Artist> apiArtists = api.getTaggedArtists(tag);
        // Storing before returning means the next first-stage load reads this fresh list. If
        // storing throws DbException, the fetched artists are not returned.
        taggedEntitiesDb.setTaggedArtists(tag, apiArtists);
        return apiArtists;
    }

    @Override
    public String toString() {
        // For example, the tag "jazz" prints as TaggedArtistsLoader(jazz).
        return String.format("%s(%s)", getClass().getSimpleName(), tag);
    }
}
