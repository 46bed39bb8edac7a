/*
 * Stand-in for Picasso's PicassoDrawable, public here as the app's copy of Picasso had it
 * (images.PicassoLoadTargets reads its bitmap): the drawable Picasso makes from a bitmap it
 * decoded, such as a placeholder.
 */
package com.squareup.picasso;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class PicassoDrawable extends BitmapDrawable {

    PicassoDrawable(final Resources resources, final Bitmap bitmap) {

        super(resources, bitmap);
    }
}
