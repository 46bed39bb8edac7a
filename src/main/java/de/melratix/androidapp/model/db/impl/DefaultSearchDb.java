/*
 * Maps each of the artist, album and track entity kinds to its table's id column and to a db util
 * for that kind, beside an injected database helper and time provider.
 */
package de.melratix.androidapp.model.db.impl;

import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.model.db.SearchDb;

import domain.models.Entity;
import domain.util.TimeProvider;

import javax.inject.Inject;

public class DefaultSearchDb implements SearchDb {

    private static final ImmutableMap<Entity, String> ID_FIELDS_MAP = ImmutableMap.of(
            Entity.Artist, "Artists.artist_id",
            Entity.Album, "Albums.album_id",
            Entity.Track, "Tracks.track_id"
    );

    /**
     * Values are cast to Object so the three util types share one map; code reading them must cast
     * back.
     */
    private static final ImmutableMap<Entity, Object> DB_UTILS_MAP = ImmutableMap.of(
            Entity.Artist, (Object) new ArtistDbUtil(),
            Entity.Album, (Object) new AlbumDbUtil(),
            Entity.Track, (Object) new TrackDbUtil()
    );

    @Inject
    MelratixDbHelper dbHelper;
    @Inject
    TimeProvider timeProvider;
}
