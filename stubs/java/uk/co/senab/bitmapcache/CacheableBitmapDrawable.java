/*
 * Stand-in for CacheableBitmapDrawable of Android-BitmapCache (uk.co.senab.bitmapcache), which no
 * served package provides: the drawable that BitmapLruCache hands out for a cached bitmap.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CacheableBitmapDrawable extends BitmapDrawable {

    CacheableBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }
}
