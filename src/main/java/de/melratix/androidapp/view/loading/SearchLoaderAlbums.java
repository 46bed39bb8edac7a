/*
 * Runs one paged API search for the given entity type and query and keeps only the Album results.
 * A header Album titled "Results Header..." is put first when the search returned anything.
 * Loading is single-stage, and any failure during the search or filtering is rethrown wrapped in a
 * RuntimeException.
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

import java.util.Vector;

import javax.inject.Inject;

public class SearchLoaderAlbums extends TwoStageEntityListLoader<Album> {

    /**
     * Injected separately from the constructor argument, which is passed only to the superclass.
     */
    @Inject
    CachedTrackData cachedTrackData;

    public final Entity entityType;
    public final String query;
    public final int page;

    public SearchLoaderAlbums(Context context, CachedTrackData cachedTrackData, Entity entityType, String query, int page) {
        super(context, cachedTrackData);
        this.entityType = entityType;
        this.query = query;
        this.page = page;
    }

    @Override
    protected ImmutableList<Album> doFirstEntityLoad() throws DbException {
        ImmutableList<Album> albums = null;

        try {
            Vector<Album> vecAlbums = new Vector();
            SearchResult searchResult = api.search(entityType, query, page);

            ImmutableList<? extends EntityObject> results = searchResult.getResults();

            // The header depends on all results, not just albums. Three Artist results therefore
            // give a list holding only the header.
            if (results.size() > 0) {
                Album AlbumsHeader = new Album(new Artist(999999999,"Results Header...",1,"Yo"),"Results Header...", 999999999,1,1,1,1);
                vecAlbums.add(AlbumsHeader);
            }

            // The instanceof check drops other entity kinds and keeps the API's order for the
            // albums.
            for (EntityObject entityObject : results) {
                if (entityObject instanceof Album) {
                    vecAlbums.add((Album)entityObject);
                }
            }

            albums = ImmutableList.copyOf(vecAlbums);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return albums;
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }

    @Override
    protected ImmutableList<Album> doSecondEntityLoad() throws DbException, ApiException {
        // Returns null; this stage is switched off by hasSecondStage returning false.
        return null;
    }

    @Override
    public String toString() {
        // For example, query "rain" on page 2 prints as SearchLoaderAlbums(T, rain, 2), where T is
        // the entityType's toString.
        return String.format("%s(%s, %s, %d)", getClass().getSimpleName(), entityType, query, page);
    }
}
