package de.melratix.androidapp.model.db;

import domain.models.Entity;

/**
 * Used to store the ID and type of the favourited items in the DB
 * 
 */
public class FavoriteEntry {
    private long id;
    private Entity entityType;

    public FavoriteEntry(long id, Entity entityType) {
        this.id = id;
        this.entityType = entityType;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FavoriteEntry) {
            FavoriteEntry fe = (FavoriteEntry) o;
            return fe.id == id && fe.entityType.equals(entityType);
        }
        return false;
    }

    /**
     * Hashes on entity type only, so entries of one type share a hash. Equality still compares the
     * id as well.
     */
    @Override
    public int hashCode() {
        return entityType.dbValue;
    }
}
