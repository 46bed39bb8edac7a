/*
 * Stand-in for Picasso's LruCache, written from the app's calls (images.PicassoImages): bitmaps
 * by key, least recently used first out once their bytes pass maxSize. withListener, makeSomeRoom
 * and a settable maxSize are what the app's copy of Picasso had beyond the released one.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache implements Cache {

    private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<>(16, 0.75f, true);
    private int maxSize;
    private int size;
    private Listener listener;

    public LruCache(final int maxSize) {

        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive.");
        }
        this.maxSize = maxSize;
    }

    public LruCache withListener(final Listener listener) {

        this.listener = listener;
        return this;
    }

    @Override
    public synchronized Bitmap get(final String key) {

        return map.get(key);
    }

    /** A bitmap replaced under the same key may still be shown, so only evictions are told. */
    @Override
    public synchronized void set(final String key, final Bitmap bitmap) {

        final Bitmap previous = map.put(key, bitmap);
        size += bitmap.getByteCount();
        if (previous != null) {
            size -= previous.getByteCount();
        }
        trimToSize(maxSize);
    }

    @Override
    public synchronized void clear() {

        trimToSize(-1);
    }

    public synchronized int getMaxSize() {

        return maxSize;
    }

    public synchronized void setMaxSize(final int maxSize) {

        this.maxSize = maxSize;
        trimToSize(maxSize);
    }

    /** Evicts the least recently used bitmaps until at most half of maxSize is taken. */
    public synchronized void makeSomeRoom() {

        trimToSize(maxSize / 2);
    }

    private void trimToSize(final int targetSize) {

        final Iterator<Map.Entry<String, Bitmap>> eldest = map.entrySet().iterator();
        while (size > targetSize && eldest.hasNext()) {
            final Bitmap bitmap = eldest.next().getValue();
            eldest.remove();
            size -= bitmap.getByteCount();
            if (listener != null) {
                listener.onEvicted(bitmap);
            }
        }
    }
}
