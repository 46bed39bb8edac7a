/*
 * Minimal TracksContainer holding an id, a container type and a track count, passing the id and
 * the type's entity type on to EntityBase.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import domain.models.EntityBase;
import domain.models.TracksContainer;

public class BasicTracksContainer extends EntityBase implements TracksContainer {

    private final ContainerType type;

    private final int trackCount;

    public BasicTracksContainer(long _id, ContainerType _type, int _trackCount) {
        super(_id, _type.entityType);
        type = Preconditions.checkNotNull(_type);
        trackCount = _trackCount;
    }

    @Override
    public int getTrackCount() {
        return trackCount;
    }

    @Override
    public ContainerType getContainerType() {
        return type;
    }

    @Override
    public String getSortString() {
        // Both sort and filter keys are empty strings, so these containers contribute no text to
        // sorting or filtering.
        return "";
    }

    @Override
    public String getFilterableString() {
        return "";
    }

    @Override
    public String toString() {
        // id is the field inherited from EntityBase.
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("type", type)
                .add("trackCount", trackCount)
                .toString();
    }
}
