/*
 * Ties a teaser id to the Teasable entity it refers to and two image URLs, exposed as a
 * PhotoObject of type Teaser.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

import domain.models.Teasable;

import images.PhotoObject;
import images.PhotoType;

public class CompleteTeaser implements PhotoObject {

    public final long teaserId;

    public final Teasable entity;

    public final String smallUrl;

    public final String bigUrl;

    public CompleteTeaser(long teaserId, Teasable entity, String smallUrl, String bigUrl) {
        this.teaserId = teaserId;
        this.entity = entity;
        this.smallUrl = smallUrl;
        this.bigUrl = bigUrl;
    }

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.Teaser;
    }

    @Override
    public long getId() {
        // The PhotoObject id is the teaser id, not the id of the wrapped entity.
        return teaserId;
    }

    @Override
    public String getDescription() {
        return "Teaser " + teaserId;
    }

    @Override
    public String toString() {
        // Reads the entity's type and id, so toString needs a non-null entity; equals is not
        // overridden, so two teasers are equal only when they are the same instance.
        return Objects.toStringHelper(this)
                .add("teaserId", teaserId)
                .add("entityType", entity.getEntityType())
                .add("entityId", entity.getId())
                .toString();
    }
}
