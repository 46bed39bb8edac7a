/*
 * Builds a Track from chained setters and requires a title, an artist and an album. The
 * constructor calls reset, so a fresh builder already holds the defaults.
 */
package domain.builders;

import domain.exceptions.BuilderException;
import domain.models.Album;
import domain.models.Artist;
import domain.models.Track;

public class TrackBuilder extends AbstractBuilder<Track> {

    private long id;
    private String title;
    private int length;
    private int playingsCount;

    private Artist artist;
    private Album album;
    private int albumPosition;
    private int albumDisc;

    private String version;
    private String quality;

    public TrackBuilder() {
        reset();
    }

    public Track build() throws BuilderException {
        performValidation();
        // Arguments follow the Track constructor order, which places playingsCount after version
        // rather than next to length.
        return new Track(id, title, length, artist, album, albumPosition, albumDisc, version, playingsCount, quality);
    }

    /**
     * Sets -1 for id, length, albumPosition and playingsCount, 1 for the disc and "low" for
     * quality. Reusing the builder without calling this carries the previous track's values over.
     */
    public void reset() {
        id = -1;
        title = null;
        artist = null;
        album = null;
        length = -1;
        albumPosition = -1;
        albumDisc = 1;
        version = null;
        playingsCount = -1;
        quality = "low";
    }

    public TrackBuilder id(long id) {
        this.id = id;
        return this;
    }

    public TrackBuilder title(String title) {
        this.title = title;
        return this;
    }

    public TrackBuilder length(int length) {
        this.length = length;
        return this;
    }

    public TrackBuilder playingsCount(int playingsCount) {
        this.playingsCount = playingsCount;
        return this;
    }

    public TrackBuilder artist(Artist artist) {
        this.artist = artist;
        return this;
    }

    public TrackBuilder album(Album album) {
        this.album = album;
        return this;
    }

    public TrackBuilder albumPosition(int pos) {
        this.albumPosition = pos;
        return this;
    }

    public TrackBuilder albumDisc(int albumDisc) {
        this.albumDisc = albumDisc;
        return this;
    }

    public TrackBuilder version(String version) {
        this.version = version;
        return this;
    }

    public TrackBuilder quality(String quality) {
        this.quality = quality;
        return this;
    }

    @Override
    protected String validate() {
        // Checks run in the order title, artist, album, and only the first missing one is
        // reported. Example: a title with no artist and no album yields "artist must not be null".
        String error = null;
        if (title == null) {
            error = "title must not be null";
        } else if (artist == null) {
            error = "artist must not be null";
        } else if (album == null) {
            error = "album must not be null";
        }
        return error;
    }
}
