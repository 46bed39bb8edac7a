/*
 * Builds an Artist from chained setters. The constructor calls reset, so ids and counts start at 0
 * and the strings start as null.
 */
package domain.builders;

import domain.exceptions.BuilderException;
import domain.models.Artist;

public class ArtistBuilder extends AbstractBuilder<Artist> {
    private long id;
    private String name;
    private int albumCount;
    private String bioUrl;

    public ArtistBuilder() {
        reset();
    }

    public Artist build() throws BuilderException {
        performValidation();
        return new Artist(id, name, albumCount, bioUrl);
    }

    public void reset() {
        id = 0;
        name = null;
        bioUrl = null;
        albumCount = 0;
    }

    @Override
    protected String validate() {
        // Validation never fails: a null name is replaced by an empty string, so build always
        // succeeds and the Artist never gets a null name.
        if (name == null) {
            this.name = "";
        }
        return null;
    }

    public ArtistBuilder id(long id) {
        this.id = id;
        return this;
    }

    public ArtistBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ArtistBuilder albumCount(int albumCount) {
        this.albumCount = albumCount;
        return this;
    }
}
