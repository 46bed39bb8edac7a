package caching;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.DownloadStatus;

import domain.models.EntityObject;
import domain.models.TrackToken;

public interface CachedTrackData {

    <ENTITY extends EntityObject> void warmUpFor(ImmutableList<ENTITY> entities);

    <ENTITY extends EntityObject> void update(ENTITY entity, DownloadStatus downloadStatus);

    <ENTITY extends EntityObject> void markAsFavorite(ENTITY entity);

    <ENTITY extends EntityObject> void markAsNotFavorite(ENTITY entity);

    void clearDownloadStatus();

    <ENTITY extends EntityObject> boolean isFavorite(ENTITY entity);

    <ENTITY extends EntityObject> boolean hasDownloadStatusFor(ENTITY entity);

    <ENTITY extends EntityObject> DownloadStatus getDownloadStatusFor(ENTITY entity);

    <ENTITY extends EntityObject> TrackToken getTrackTokenFor(ENTITY entity);
}
