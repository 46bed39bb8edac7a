package images;

import android.net.Uri;

/**
 * Declares how photo requests become image URIs and exact keys, taking the aspect, size hint and
 * current downscale factor; fan images also take a description.
 */
public interface ImageUrlGenerator {
  Uri generateUri(PhotoObject photoObject, Aspect aspect, SizeHint sizeHint, float downScaleFactor);
  ExactImageKey generateKey(PhotoObject photoObject, Aspect aspect, SizeHint sizeHint, float downScaleFactor);
  Uri generateUrl(ExactImageKey imageKey);
  Uri generateFanUrl(ExactImageKey imageKey, String description);
}
