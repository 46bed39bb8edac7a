/*
 * Serializable value describing a genre by tag, description, icon resource id and a representative
 * PhotoObject, with equality and hashing over all four.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

import images.PhotoObject;

import java.io.Serializable;

/**
 * Serialization writes every field, so a genre whose representativeEntity implementation is not
 * Serializable throws NotSerializableException when written, while a null entity serializes
 * without error.
 */
public final class Genre implements Serializable {

    private final String tag;

    private final String description;

    private final int iconResource;

    private final PhotoObject representativeEntity;

    public Genre(String _tag, String _description, int _iconResource, PhotoObject _representativeEntity) {
        this.tag = _tag;
        this.description = _description;
        this.iconResource = _iconResource;
        this.representativeEntity = _representativeEntity;
    }

    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return description;
    }

    public int getIconResource() {
        return iconResource;
    }

    public PhotoObject getRepresentativeEntity() {
        return representativeEntity;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("tag", tag)
                .add("description", description)
                .add("iconResource", iconResource)
                .add("representativeEntity", representativeEntity)
                .toString();
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal genres hash alike.
        return Objects.hashCode(tag, description, iconResource, representativeEntity);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Genre that = (Genre) o;
        // representativeEntity equality rests on its own equals: two BasicPhotoObject instances
        // with the same type and id match, while two distinct CompleteTeaser instances never do.
        return Objects.equal(tag, that.tag)
                && Objects.equal(description, that.description)
                && iconResource == that.iconResource
                && Objects.equal(representativeEntity, that.representativeEntity);
    }
}
