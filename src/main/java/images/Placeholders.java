/*
 * Maps a photo type and an aspect to a placeholder drawable resource, returning 0 when no pairing
 * matches.
 */
package images;

import com.melratix.library.R;

class Placeholders {

	private Placeholders() {
	}

	public static int getPlaceholderId(final PhotoType photoType, final Aspect aspect) {
		// The conditions are tested in order and the first match wins. Album, Playlist and the
		// three More types match any aspect, Artist matches only square or landscape, Teaser only
		// teaser, and Fan only square.
		return photoType == PhotoType.Album ? R.drawable.placeholder_album
				: photoType == PhotoType.Artist && aspect == Aspect.Square ? com.solo.v2.android.R.drawable.placeholder_artist
						: photoType == PhotoType.Artist && aspect == Aspect.Landscape ? com.solo.v2.android.R.drawable.placeholder_artist_landscape
								: photoType == PhotoType.Playlist ? com.solo.v2.android.R.drawable.placeholder_playlist
										: photoType == PhotoType.Teaser && aspect == (Aspect.Teaser) ? com.solo.v2.android.R.drawable.placeholder_teaser
												: photoType == PhotoType.Fan && aspect == (Aspect.Square) ? com.solo.v2.android.R.drawable.default_user_profile
														: photoType == PhotoType.AlbumMore ? com.solo.v2.android.R.drawable.morealbums
																: photoType == PhotoType.ArtistMore ? com.solo.v2.android.R.drawable.moreartists
																		: photoType == PhotoType.TrackMore ? com.solo.v2.android.R.drawable.moresongs : 0;
	}

}
