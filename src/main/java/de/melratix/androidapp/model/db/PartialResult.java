package de.melratix.androidapp.model.db;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

/**
 * Represents a partial result consisting of a a number of found items, and some IDs of items that
 * could not be found.
 */
public class PartialResult<T> {
    /**
     * The items that were found in the DB
     */
    public final ImmutableList<T> foundEntities;
    /**
     * The IDs of items that were not found in the DB
     */
    public final ImmutableList<Long> notFoundIds;

    /**
     * Both lists are stored as given, without null checks. Being immutable lists, neither can be
     * modified after construction.
     */
    public PartialResult(ImmutableList<T> foundEntities, ImmutableList<Long> notFoundIds) {
        this.foundEntities = foundEntities;
        this.notFoundIds = notFoundIds;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("foundEntities", this.foundEntities).add("notFoundIds", this.notFoundIds).toString();
    }
}
