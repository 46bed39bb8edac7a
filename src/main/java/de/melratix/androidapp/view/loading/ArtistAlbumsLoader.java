/*
 * Loads an artist's albums in two stages: first from the local albums database, then from the API,
 * storing the API result back in the database. Both stages sort with the same fixed ordering, so
 * the list keeps a consistent order when the second stage replaces the first.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import de.melratix.androidapp.model.db.AlbumsDb;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Album;
import domain.models.Artist;

import javax.inject.Inject;

public class ArtistAlbumsLoader extends TwoStageEntityListLoader<Album> {

    /**
     * Sorts by year newest first, then by title, track count and id ascending. reverse is applied
     * before the later compounds, so only the year comparison is reversed; null years therefore
     * sort last, while null titles, counts and ids sort first. For example albums from 2010, 2015
     * and an unknown year come out as 2015, 2010, unknown.
     */
    private static final Ordering<Album> ALBUM_ORDERING = Ordering.natural().nullsFirst().onResultOf(new Function<Album, Comparable>() {
        @Override
        public Comparable apply(Album input) {
            return input.getYear();
        }
    }).reverse().compound(Ordering.natural().nullsFirst().onResultOf(new Function<Album, Comparable>() {
        @Override
        public Comparable apply(Album input) {
            return input.getTitle();
        }
    })).compound(Ordering.natural().nullsFirst().onResultOf(new Function<Album, Comparable>() {
        @Override
        public Comparable apply(Album input) {
            return input.getTrackCount();
        }
    })).compound(Ordering.natural().nullsFirst().onResultOf(new Function<Album, Comparable>() {
        @Override
        public Comparable apply(Album input) {
            return input.getId();
        }
    }));


    @Inject
    AlbumsDb albumsDb;

    private final Artist artist;

    public ArtistAlbumsLoader(Context context, Artist artist, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
        this.artist = artist;
    }

    @Override
    protected ImmutableList<Album> doFirstEntityLoad() throws DbException {
        ImmutableList<Album> albums = albumsDb.getArtistAlbums(artist);
        // Returns a new sorted copy; the database order is not kept.
        return ALBUM_ORDERING.immutableSortedCopy(albums);
    }

    @Override
    protected ImmutableList<Album> doSecondEntityLoad() throws DbException, ApiException {
        ImmutableList<Album> artistAlbums = api.getArtistAlbums(artist.getId());
        // Stored before sorting, so the database receives the albums in API order.
        albumsDb.setArtistAlbums(artist, artistAlbums);
        return ALBUM_ORDERING.immutableSortedCopy(artistAlbums);
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), artist.getId());
    }

}
