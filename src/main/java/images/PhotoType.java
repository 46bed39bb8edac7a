/*
 * Enumerates photo kinds, each with a numeric type id, a landscape-support flag and the path
 * component used in URLs and display strings.
 */
package images;

public enum PhotoType {
    Album(1, false, "albums"),
    Artist(2, true, "artists"),
    Track(3, false, "tracks"),
    Playlist(4, false, "playlists"),
    Teaser(5, false, "teaser"),
    Fan(6, false, "users"),
    ArtistMore(7, false, "artistmore"),
    AlbumMore(8, false, "albummore"),
    TrackMore(9, false, "trackmore"),;

    /**
     * Numbered from 1, unlike Aspect ids, which start at 0.
     */
    public final int typeId;
    public final String urlComponent;
    private final boolean supportsLandscape;

    PhotoType(int _typeId, boolean _supportsLandscape, String _urlComponent) {
        this.typeId = _typeId;
        this.supportsLandscape = _supportsLandscape;
        this.urlComponent = _urlComponent;
    }

}
