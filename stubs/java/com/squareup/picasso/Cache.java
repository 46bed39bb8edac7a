/*
 * Stand-in for Picasso's Cache, written from the app's calls (images.PicassoImages): the memory
 * cache of decoded bitmaps by request key, with a listener told of each bitmap it evicts.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;

public interface Cache {

    Bitmap get(String key);

    void set(String key, Bitmap bitmap);

    void clear();

    interface Listener {

        /** The bitmap has left the cache to free room; the cache holds it no more. */
        void onEvicted(Bitmap bitmap);
    }
}
