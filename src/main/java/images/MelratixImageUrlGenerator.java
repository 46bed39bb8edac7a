/*
 * Turns a photo object, an aspect and a size hint into an image Uri. generateKey converts the hint
 * to a pixel size, then generateUrl or generateFanUrl formats that size into a URL. Square and
 * landscape URLs come from the constructor's pattern, teaser URLs from TeaserUrlHack's table, and
 * fan URLs from a fixed format.
 */
package images;

import android.content.Context;
import android.net.Uri;

/**
 * Generates URLs for images
 */
public final class MelratixImageUrlGenerator implements ImageUrlGenerator {
	private final String				photoUrlPattern;
	private final Context				context;
	private final static int[][]		landscapeSizes	= { { 640, 290 }, { 546, 248 }, { 395, 200 }, { 310, 170 } };

	public MelratixImageUrlGenerator(final String photoUrlPattern, final Context context) {
		this.photoUrlPattern = photoUrlPattern;
		this.context = context;
	}

	@Override
	public Uri generateUri(final PhotoObject photoObject, final Aspect aspect, final SizeHint sizeHint, final float downScaleFactor) {
		// Fan photos are addressed by their description rather than by id, so they bypass
		// generateUrl. Every other type goes through the aspect switch.
		return photoObject.getPhotoType() == PhotoType.Fan ? generateFanUrl(generateKey(photoObject, aspect, sizeHint, downScaleFactor),
				photoObject.getDescription()) : generateUrl(generateKey(photoObject, aspect, sizeHint, downScaleFactor));
	}

	@Override
	public ExactImageKey generateKey(final PhotoObject photoObject, final Aspect aspect, final SizeHint sizeHint, final float downScaleFactor) {
		final int sizeHintInPixels = sizeHint.getSizeHintInPixels(context);
		// The pixel hint is divided by the downscale factor, rounded, and then raised to at least
		// 40. A hint of 217 with factor 2 gives 109, while with factor 10 it gives 22, which
		// becomes 40.
		final int scaledSize = Math.round(sizeHintInPixels / (downScaleFactor));
		final int safeSize = Math.max(40, scaledSize);
		return new ExactImageKey(photoObject, aspect, safeSize);
	}

	@Override
	public Uri generateUrl(final ExactImageKey key) {
		final Uri uri;
		switch (key.aspect) {
		case Landscape:
			uri = buildLandscapePhotoUri(key.size, key.type, key.id);
			break;
		case Square:
			uri = buildPhotoUri(key.size, key.type, key.id);
			break;
		case Teaser:
			if (key.type == PhotoType.Teaser) {
				uri = buildTeaserUri(key.size, key.id);
			} else {
				throw new IllegalArgumentException("Teaser aspect must match teaser photo type");
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown aspect: " + key.aspect);
		}
		return uri;
	}

	@Override
	public Uri generateFanUrl(final ExactImageKey key, final String description) {
		return buildFanPhotoUri(key.size, key.type, description);
	}

	private Uri buildTeaserUri(final int width, final long id) {
		final String photoUri;
		// Widths above 320 take the big stored URL and all others take the small one. An id with
		// no stored entry yields an empty string to parse.
		if (width > 320) {
			photoUri = TeaserUrlHack.getBigUrl(id);
		} else {
			photoUri = TeaserUrlHack.getSmallUrl(id);
		}
		return Uri.parse(photoUri);
	}

	private Uri buildLandscapePhotoUri(final int width, final PhotoType photoType, final long id) {
		// Picks the smallest listed size whose width is at least the requested width, or 640x290
		// when the request is wider than every entry. A width of 400 gives 546x248, 300 gives
		// 310x170, and 700 gives 640x290.
		int[] desiredSize = landscapeSizes[0];

		for (int i = 1; i < landscapeSizes.length; i++) {
			if (landscapeSizes[i][0] >= width) {
				desiredSize = landscapeSizes[i];
			} else {
				break;
			}
		}

		for (final int[] landscapeSize : landscapeSizes) {
			if (landscapeSize[0] >= width) {
				desiredSize = landscapeSize;
			}
		}

		// The third pattern argument here is a "WxH" string, while buildPhotoUri passes the bare
		// integer width.
		final String photoUri = String.format(photoUrlPattern, photoType.urlComponent, id, desiredSize[0] + "x" + desiredSize[1]);
		return Uri.parse(photoUri);
	}

	private Uri buildPhotoUri(final int width, final PhotoType photoType, final long id) {
		final String photoUri = String.format(photoUrlPattern, photoType.urlComponent, id, width);
		return Uri.parse(photoUri);
	}

	private Uri buildFanPhotoUri(final int width, final PhotoType photoType, final String description) {
		final String photoUri = String.format("http://www.photos.example/photos/%1$s/%2$s/%3$s.jpg", photoType.urlComponent, description, width);
		return Uri.parse(photoUri);
	}
}
