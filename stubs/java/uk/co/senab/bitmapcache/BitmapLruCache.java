/*
 * Stand-in for BitmapLruCache of Android-BitmapCache (uk.co.senab.bitmapcache), which no served
 * package provides. Written from this app's callers: bitmaps kept under a string key in a memory
 * cache that drops the least recently used ones past its size, and, when enabled, also as PNG files
 * in a disk cache folder, from which a bitmap that has left memory is read again.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapLruCache {

    private static final String TAG = "BitmapLruCache";

    private final LruCache<String, CacheableBitmapDrawable> memoryCache;
    private final File diskCacheLocation;

    private BitmapLruCache(int memoryCacheMaxSize, File diskCacheLocation) {
        this.memoryCache = memoryCacheMaxSize <= 0 ? null : new LruCache<String, CacheableBitmapDrawable>(memoryCacheMaxSize) {
            @Override
            protected int sizeOf(String key, CacheableBitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
        this.diskCacheLocation = diskCacheLocation;
        if (diskCacheLocation != null) {
            diskCacheLocation.mkdirs();
        }
    }

    /** The bitmap kept under key, from memory or else from disk; null when there is none. */
    public CacheableBitmapDrawable get(String key) {
        CacheableBitmapDrawable drawable = memoryCache != null ? memoryCache.get(key) : null;
        if (drawable == null && diskCacheLocation != null) {
            final File file = fileFor(key);
            final Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) {
                drawable = new CacheableBitmapDrawable(Resources.getSystem(), bitmap);
                if (memoryCache != null) {
                    memoryCache.put(key, drawable);
                }
            }
        }
        return drawable;
    }

    /** Keeps the bitmap under key in every enabled cache. */
    public CacheableBitmapDrawable put(String key, Bitmap bitmap) {
        final CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(Resources.getSystem(), bitmap);
        if (memoryCache != null) {
            memoryCache.put(key, drawable);
        }
        if (diskCacheLocation != null) {
            final File file = fileFor(key);
            final File temp = new File(file.getPath() + ".tmp");
            try {
                final OutputStream out = new FileOutputStream(temp);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot rename " + temp);
                }
            } catch (IOException e) {
                Log.w(TAG, "Disk cache write failed for " + key, e);
                temp.delete();
            }
        }
        return drawable;
    }

    private File fileFor(String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            final StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(diskCacheLocation, name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private boolean memoryCacheEnabled;
        private int memoryCacheMaxSize = 4 * 1024 * 1024;
        private boolean diskCacheEnabled;
        private File diskCacheLocation;

        public Builder setMemoryCacheEnabled(boolean enabled) {
            this.memoryCacheEnabled = enabled;
            return this;
        }

        /** A tenth of the largest heap the app may have. */
        public Builder setMemoryCacheMaxSizeUsingHeapSize() {
            this.memoryCacheMaxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 10, Integer.MAX_VALUE);
            return this;
        }

        public Builder setDiskCacheEnabled(boolean enabled) {
            this.diskCacheEnabled = enabled;
            return this;
        }

        public Builder setDiskCacheLocation(File location) {
            this.diskCacheLocation = location;
            return this;
        }

        public BitmapLruCache build() {
            return new BitmapLruCache(memoryCacheEnabled ? memoryCacheMaxSize : 0,
                    diskCacheEnabled ? diskCacheLocation : null);
        }
    }
}
