/*
 * Runs one paged API search and keeps only the Track results, prefixed by a header Track when the
 * search returned anything. Loading is single-stage, and any failure is rethrown wrapped in a
 * RuntimeException. toString describes the loader by entity type, query and page.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.domain.SearchResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Track;

import java.util.Vector;

import javax.inject.Inject;

public class SearchLoaderTracks extends TwoStageEntityListLoader<Track> {

    /**
     * Injected separately from the constructor argument, which is passed only to the superclass.
     */
    @Inject
    CachedTrackData cachedTrackData;

    public final Entity entityType;
    public final String query;
    public final int page;

    public SearchLoaderTracks(Context context, CachedTrackData cachedTrackData, Entity entityType, String query, int page) {
        super(context, cachedTrackData);
        this.entityType = entityType;
        this.query = query;
        this.page = page;
    }

    @Override
    protected ImmutableList<Track> doFirstEntityLoad() throws DbException {
        ImmutableList<Track> tracks = null;

        try {
            Vector<Track> vecTracks = new Vector();
            SearchResult searchResult = api.search(entityType, query, page);

            ImmutableList<? extends EntityObject> results = searchResult.getResults();

            // The check covers all result kinds. Two Album results and one Track result give
            // [header, track].
            if (searchResult.getResults().size() > 0) {
                // The header's titles read "Results Header...", and every other field, including
                // the nested Artist and Album, is a fixed constant.
                Track TracksHeader = new Track(999999999,"Results Header...",1,new Artist(999999999,"Results Header...",1,"Yo"),new Album(new Artist(999999999,"Results Header...",1,"Yo"),"Results Header...",999999999,1,1,1,1),1,1,"",1,"low");
                vecTracks.add(TracksHeader);
            }

            for (EntityObject entityObject : results) {
                if (entityObject instanceof Track) {
                    vecTracks.add((Track)entityObject);
                }
            }

            tracks = ImmutableList.copyOf(vecTracks);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return tracks;
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }

    @Override
    protected ImmutableList<Track> doSecondEntityLoad() throws DbException, ApiException {
        // Returns null; this stage is switched off by hasSecondStage returning false.
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s(%s, %s, %d)", getClass().getSimpleName(), entityType, query, page);
    }
}
