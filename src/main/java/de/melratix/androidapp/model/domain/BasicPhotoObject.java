/*
 * Immutable PhotoObject identified only by a photo type and a numeric id, with value equality over
 * both.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

import images.PhotoObject;
import images.PhotoType;

public class BasicPhotoObject implements PhotoObject {

    private final PhotoType type;

    private final long id;

    public BasicPhotoObject(PhotoType type, long id) {
        this.type = type;
        this.id = id;
    }


    @Override
    public PhotoType getPhotoType() {
        return type;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDescription() {
        // Example: type Teaser with id 42 gives the description "Teaser 42".
        return type.name() + " " + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance never equals a
        // BasicPhotoObject; type is then compared with !=, by reference.
        if (o == null || getClass() != o.getClass()) return false;

        BasicPhotoObject that = (BasicPhotoObject) o;

        if (id != that.id) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, id);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("type", type)
                .add("id", id)
                .toString();
    }
}
