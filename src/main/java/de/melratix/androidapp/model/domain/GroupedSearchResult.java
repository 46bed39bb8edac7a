/*
 * Holds search results grouped by Entity, each group an immutable list, plus a per-Entity flag map
 * kept beside them. Helpers report emptiness, the total count and a single group by key.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import domain.models.Entity;
import domain.models.EntityObject;

public final class GroupedSearchResult {

    /**
     * Shared instance with no groups and no flags; isEmpty gives true and getResultCount gives 0
     * for it.
     */
    public static final GroupedSearchResult EMPTY = new GroupedSearchResult(ImmutableMap.<Entity, ImmutableList<? extends EntityObject>>of(), ImmutableMap.<Entity, Boolean>of());

    private final ImmutableMap<Entity, ImmutableList<? extends EntityObject>> results;

    private final ImmutableMap<Entity, Boolean> moreResults;

    public GroupedSearchResult(ImmutableMap<Entity, ImmutableList<? extends EntityObject>> results, ImmutableMap<Entity, Boolean> moreResults) {
        // Both maps must be non-null; Preconditions throws NullPointerException otherwise.
        this.results = Preconditions.checkNotNull(results);
        this.moreResults = Preconditions.checkNotNull(moreResults);
    }

    public GroupedSearchResult(ImmutableMap<Entity, ImmutableList<? extends EntityObject>> results) {
        // Supplies an empty flag map.
        this(results, ImmutableMap.<Entity, Boolean>of());
    }

    public boolean isEmpty() {
        // empty when every result list is empty
        boolean empty = true;
        // The flag starts true and stays true only while every list seen is empty; one non-empty
        // list sets it false for good. Example: {artists: [], tracks: [t]} gives false, and an
        // empty map gives true.
        for (ImmutableList<? extends EntityObject> entityObjects : results.values()) {
            if (empty && entityObjects.isEmpty()) {
                empty = true;
            } else {
                empty = false;
            }
        }
        return empty;
    }

    public int getResultCount() {
        int count = 0;
        for (ImmutableList<? extends EntityObject> entityObjects : results.values()) {
            // Sums the sizes of all groups, e.g. lists of 2 and 3 give 5.
            count += entityObjects.size();
        }
        return count;
    }

    public ImmutableList<? extends EntityObject> getResults(Entity entityType) {
        // An absent key yields an empty list instead of null, so callers can iterate the result
        // directly.
        return results.containsKey(entityType) ? results.get(entityType) : ImmutableList.<EntityObject>of();
    }
}
