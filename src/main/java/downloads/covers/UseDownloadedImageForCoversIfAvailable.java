/*
 * Decides whether a downloaded cover file can stand in for an object's image and, if so, loads
 * that file into a view. Albums and tracks resolve to an album, with a track using its album's
 * cover, while playlists use their own cover. appliesTo requires the cover to be known and on
 * disk, whereas executeFor checks only the type before loading the path.
 */
package downloads.covers;

import de.melratix.androidapp.model.domain.Playlist;

import domain.models.Album;
import domain.models.Track;

import images.Images;
import images.PhotoObject;
import images.SizeHint;

public class UseDownloadedImageForCoversIfAvailable {

    private final CoverDownloader coverDownloader;
    private final Images images;

    public UseDownloadedImageForCoversIfAvailable(CoverDownloader coverDownloader, Images images) {
        this.coverDownloader = coverDownloader;
        this.images = images;
    }

    public boolean appliesTo(PhotoObject photoObject, SizeHint sizeHint) {
        // Any other PhotoObject type gets false, so it never uses a downloaded cover.
        if (photoObject instanceof Album || photoObject instanceof Track) {
            Album album = getAlbum(photoObject);
            return coverDownloader.hasCoverFor(album, sizeHint);
        } else if (photoObject instanceof Playlist) {
            Playlist playlist = getPlaylist(photoObject);
            return coverDownloader.hasCoverFor(playlist, sizeHint);
        } else {
            return false;
        }
    }

    /**
     * Callers must have checked the type first, because anything that is not an Album is cast to
     * Track.
     */
    private static Album getAlbum(PhotoObject photoObject) {
        return photoObject instanceof Album
                ? (Album) photoObject
                : ((Track) photoObject).getAlbum();
    }

    private static Playlist getPlaylist(PhotoObject photoObject) {
        return (Playlist) photoObject;
    }

    /**
     * Doesn't call hasCoverFor, so for a missing file it still passes the path, possibly the
     * placeholder, to loadFromFile and returns true. It returns false only for unsupported types.
     */
    public boolean executeFor(Images.ManagedImageView view, PhotoObject photoObject, SizeHint sizeHint) {
        if (!isCorrectType(photoObject)) return false;
        String coverFilePath = null;
        if(photoObject instanceof Playlist){
            Playlist playlist = getPlaylist(photoObject);
            coverFilePath = coverDownloader.getCoverFilePathFor(playlist, sizeHint);
        } else{
            Album album = getAlbum(photoObject);
            coverFilePath = coverDownloader.getCoverFilePathFor(album, sizeHint);
        }
        images.loadFromFile(view, coverFilePath);
        return true;
    }

    private boolean isCorrectType(PhotoObject photoObject) {
        return photoObject instanceof Track || photoObject instanceof Album || photoObject instanceof Playlist;
    }
}
