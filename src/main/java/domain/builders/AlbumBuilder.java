/*
 * Collects album fields through chained setters and builds an Album once a title and an artist are
 * set. Every other field is passed through unchecked.
 */
package domain.builders;

import domain.exceptions.BuilderException;
import domain.models.Album;
import domain.models.Artist;

public class AlbumBuilder extends AbstractBuilder<Album> {
    private String title;
    private long id;
    private int length;
    private int year;
    private int discCount;
    private int trackCount;
    private Artist artist;

    /**
     * performValidation throws BuilderException before construction, so no Album is made without a
     * title and an artist.
     */
    public Album build() throws BuilderException {
        performValidation();
        return new Album(artist, title, id, length, trackCount, year, discCount);
    }

    /**
     * No constructor calls this, so a fresh builder holds 0 in every int field. After reset, id,
     * year and trackCount are -1 and discCount is 1.
     */
    public void reset() {
        artist = null;
        title = null;
        id = -1;
        length = 0;
        year = -1;
        discCount = 1;
        trackCount = -1;
    }

    @Override
    protected String validate() {
        // Title is checked first, so with both missing the message names the title.
        return title == null ? "Title must not be null" : (artist == null ? "Artist must not be null" : null);
    }

    public AlbumBuilder artist(Artist artist) {
        this.artist = artist;
        return this;
    }

    public AlbumBuilder title(String title) {
        this.title = title;
        return this;
    }

    public AlbumBuilder id(long id) {
        this.id = id;
        return this;
    }

    public AlbumBuilder length(int length) {
        this.length = length;
        return this;
    }

    public AlbumBuilder trackCount(int trackCount) {
        this.trackCount = trackCount;
        return this;
    }

    public AlbumBuilder discCount(int discCount) {
        this.discCount = discCount;
        return this;
    }

    public AlbumBuilder year(int year) {
        this.year = year;
        return this;
    }
}
