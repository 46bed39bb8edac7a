/*
 * Contract for checking, locating, downloading and deleting cover image files per size hint.
 * Albums and playlists both get lookup and path methods, but download and delete take only albums.
 */
package downloads.covers;

import de.melratix.androidapp.model.domain.Playlist;

import domain.models.Album;

import images.SizeHint;

public interface CoverDownloader {

    public boolean hasCoverFor(Album album, SizeHint sizeHint);

    public boolean hasCoverFor(Playlist playlist, SizeHint sizeHint);

    public String getCoverFilePathFor(Album album, SizeHint sizeHint);

    public String getCoverFilePathFor(Playlist playlist, SizeHint sizeHint);

    public void download(Album album);

    public void delete(Album album);

}
