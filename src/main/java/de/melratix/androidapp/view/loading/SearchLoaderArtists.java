/*
 * Runs one paged API search and keeps only the Artist results, with header artists inserted at the
 * front. For an artist search that returns a suggestion, a "Suggestion Header..." artist and the
 * suggested artist come first. A "Results Header..." artist follows whenever the search returned
 * anything. Failures are logged with this loader's description and rethrown as RuntimeException,
 * and there is no second stage.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;
import android.util.Log;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.domain.SearchResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;

import java.util.Vector;

import javax.inject.Inject;

public class SearchLoaderArtists extends TwoStageEntityListLoader<Artist> {

    /**
     * Injected separately from the constructor argument, which is passed only to the superclass.
     */
    @Inject
    CachedTrackData cachedTrackData;

    public final Entity entityType;
    public final String query;
    public final int page;

    public SearchLoaderArtists(Context context, CachedTrackData cachedTrackData, Entity entityType, String query, int page) {
        super(context, cachedTrackData);
        this.entityType = entityType;
        this.query = query;
        this.page = page;
    }

    @Override
    protected ImmutableList<Artist> doFirstEntityLoad() throws DbException {
        ImmutableList<Artist> artists = null;

        try {
            Vector<Artist> vecArtists = new Vector();
            SearchResult searchResult = api.search(entityType, query, page);

            ImmutableList<? extends EntityObject> results = searchResult.getResults();
            // The suggestion is used only for Entity.Artist searches. For an artist search with a
            // suggestion and two artist results, the list is [suggestion header, suggestion,
            // results header, a1, a2].
            if (entityType == Entity.Artist && searchResult.getSuggestion() != null) {
                Artist SuggestionHeader = new Artist(999999999,"Suggestion Header...",1,"Yo");
                vecArtists.add(SuggestionHeader);
                vecArtists.add(searchResult.getSuggestion());
            }
            // Counts every result, not only artists, so the results header can appear with no
            // artist after it.
            if (searchResult.getResults().size() > 0) {
                Artist ArtistsHeader = new Artist(999999999,"Results Header...",1,"Yo");
                vecArtists.add(ArtistsHeader);
            }

            for (EntityObject entityObject : results) {
                if (entityObject instanceof Artist) {
                    vecArtists.add((Artist)entityObject);
                }
            }

            artists = ImmutableList.copyOf(vecArtists);
        } catch (Exception e) {
            // toString names the type, query and page, so the log identifies which search failed
            // before the exception is rethrown.
            Log.e(getClass().getSimpleName(), "Artist search failed for " + this, e);
            throw new RuntimeException(e);
        }

        return artists;
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }

    @Override
    protected ImmutableList<Artist> doSecondEntityLoad() throws DbException, ApiException {
        // Returns null; this stage is switched off by hasSecondStage returning false.
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s(%s, %s, %d)", getClass().getSimpleName(), entityType, query, page);
    }
}
