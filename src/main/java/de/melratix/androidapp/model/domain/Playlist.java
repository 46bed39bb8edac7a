/*
 * Describes a playlist as an entity with a title, owning username, track count and length, and
 * exposes it through the photo, teaser and track-container interfaces it implements. The title
 * alone serves as its description, sort key and filter text.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.base.Objects;

import domain.models.Entity;
import domain.models.EntityBase;
import domain.models.Teasable;
import domain.models.TracksContainer;

import images.PhotoObject;
import images.PhotoType;

public final class Playlist extends EntityBase implements Teasable, TracksContainer, PhotoObject {
    /**
     * Four shared placeholder playlists use ids -1 to -4 and -1 for both track count and length,
     * so code reading those values from them gets -1 rather than a count.
     */
    public static final Playlist PLAYER_PLAYLIST = new Playlist(-1L, "Player Playlist", -1, -1, "playerPlaylistName");
    public static final Playlist CHARTS_PLAYLIST = new Playlist(-2L, "melratix Charts", -1, -1, "melratixChartsName");
    public static final Playlist ARTIST_RADIO_PLAYLIST = new Playlist(-3L, "melratix Artist Radio", -1, -1, "melratixArtistRadioName");
    public static final Playlist GENRE_RADIO_PLAYLIST = new Playlist(-4L, "melratix Gnere Radio", -1, -1, "melratixGenreRadioName");

    private final String title;
    private final String username;
    private final int trackCount;
    private final int length;

    public Playlist(final long _id, final String _title, final int _trackCount, final int _length, final String _username) {
        // Passes the id and the Playlist entity kind to the base class, which holds the id that
        // toString reads.
        super(_id, Entity.Playlist);
        title = _title;
        trackCount = _trackCount;
        length = _length;
        username = _username;
    }

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.Playlist;
    }

    @Override
    public int getTrackCount() {
        return trackCount;
    }

    @Override
    public String getDescription() {
        return this.getTitle();
    }

    @Override
    public ContainerType getContainerType() {
        return ContainerType.Playlist;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        // Leaves out the username, so two playlists differing only in owner print alike.
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("title", title)
                .add("trackCount", trackCount)
                .add("length", length)
                .toString();
    }

    @Override
    public String getSortString() {
        return this.title;
    }

    @Override
    public String getFilterableString() {
        return this.title;
    }
}
