/*
 * Carries the results of a search for a single entity kind, a flag for further results and an
 * optional artist suggestion.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;

public class SearchResult {

    private final Entity entityType;
    private final ImmutableList<? extends EntityObject> results;
    private final boolean hasMoreResults;
    private final Artist suggestion;

    public SearchResult(final Entity entityType, final ImmutableList<? extends EntityObject> results, final boolean hasMoreResults, final Artist suggestion) {
        // A null entity type or result list throws NullPointerException here, at construction; the
        // suggestion alone may be null.
        this.entityType = Preconditions.checkNotNull(entityType);
        this.results = Preconditions.checkNotNull(results);
        this.hasMoreResults = hasMoreResults;
        this.suggestion = suggestion;
    }

    /**
     * May be NULL
     */
    public Artist getSuggestion() {
        return suggestion;
    }

    public ImmutableList<? extends EntityObject> getResults() {
        return results;
    }
}
