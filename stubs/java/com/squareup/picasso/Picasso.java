/*
 * Stand-in for Picasso, written from the app's calls (images.PicassoImages, images.PicassoLoadTargets):
 * loads http(s) images through the Downloader and files from disk on a few worker threads,
 * decodes them with BitmapFactory, keeps them in the memory Cache and hands them to their Target
 * on the main thread. Listener.onPlaceholderOOM is what the app's copy of Picasso had beyond the
 * released one: it is told when a placeholder can't be decoded for lack of memory.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class Picasso {

    public enum LoadedFrom {
        MEMORY, DISK, NETWORK
    }

    public interface Listener {

        /** Called on the main thread for every load that fails, OutOfMemoryError included. */
        void onImageLoadFailed(Picasso picasso, Uri uri, Throwable exception);

        void onPlaceholderOOM();
    }

    public static class Builder {

        private final Context context;
        private Downloader downloader;
        private Listener listener;
        private Cache memoryCache;

        public Builder(final Context context) {

            this.context = context.getApplicationContext();
        }

        public Builder downloader(final Downloader downloader) {

            this.downloader = downloader;
            return this;
        }

        public Builder listener(final Listener listener) {

            this.listener = listener;
            return this;
        }

        public Builder memoryCache(final Cache memoryCache) {

            this.memoryCache = memoryCache;
            return this;
        }

        public Picasso build() {

            // A missing downloader or memory cache fails here, while Picasso's own Builder fills
            // in a default downloader and an LruCache.
            if (downloader == null || memoryCache == null) {
                throw new IllegalStateException("Downloader and memory cache must be set.");
            }
            return new Picasso(context, downloader, listener, memoryCache);
        }
    }

    private final Context context;
    private final Downloader downloader;
    private final Listener listener;
    private final Cache cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Target, Load> pending = new ConcurrentHashMap<>();
    /** Decoded once and never evicted, as views keep showing them. */
    private final SparseArray<Bitmap> placeholders = new SparseArray<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {

        @Override
        public Thread newThread(final Runnable runnable) {

            final Thread thread = new Thread(runnable, "Picasso-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile boolean shutdown;

    Picasso(final Context context, final Downloader downloader, final Listener listener, final Cache cache) {

        this.context = context;
        this.downloader = downloader;
        this.listener = listener;
        this.cache = cache;
    }

    public RequestCreator load(final Uri uri) {

        return new RequestCreator(this, uri);
    }

    public RequestCreator load(final File file) {

        return new RequestCreator(this, file == null ? null : Uri.fromFile(file));
    }

    /** The target hears nothing more of its pending load. */
    public void cancelRequest(final Target target) {

        final Load load = pending.remove(target);
        if (load != null && load.future != null) {
            load.future.cancel(false);
        }
    }

    /** Stops the workers, drops pending loads and empties the memory cache. */
    public void shutdown() {

        shutdown = true;
        pending.clear();
        executor.shutdownNow();
        cache.clear();
    }

    void enqueue(final Target target, final Uri uri, final int placeholderResId) {

        if (shutdown) {
            throw new IllegalStateException("Picasso is shut down.");
        }
        cancelRequest(target);
        // The key is the bare URI string; Picasso's keys also carry a separator and the request's
        // options, such as a resize or rotation.
        final Bitmap cached = uri == null ? null : cache.get(uri.toString());
        if (cached != null) {
            target.onBitmapLoaded(cached, LoadedFrom.MEMORY);
            return;
        }
        target.onPrepareLoad(placeholder(placeholderResId));
        if (uri != null) {
            final Load load = new Load(target, uri);
            pending.put(target, load);
            load.future = executor.submit(load);
        }
    }

    private Drawable placeholder(final int resId) {

        if (resId == 0) {
            return null;
        }
        Bitmap bitmap = placeholders.get(resId);
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            } catch (OutOfMemoryError e) {
                if (listener != null) {
                    listener.onPlaceholderOOM();
                }
                return null;
            }
            if (bitmap == null) {
                // Not a bitmap resource (a shape, a colour): handed on as Android makes it.
                return context.getResources().getDrawable(resId, context.getTheme());
            }
            placeholders.put(resId, bitmap);
        }
        return new PicassoDrawable(context.getResources(), bitmap);
    }

    private class Load implements Runnable {

        private final Target target;
        private final Uri uri;
        private volatile Future<?> future;

        Load(final Target target, final Uri uri) {

            this.target = target;
            this.uri = uri;
        }

        @Override
        public void run() {

            Bitmap bitmap = null;
            LoadedFrom from = LoadedFrom.DISK;
            Throwable error = null;
            try {
                final InputStream in;
                if ("file".equals(uri.getScheme())) {
                    in = new FileInputStream(uri.getPath());
                } else {
                    // The downloader is asked once, and never for its disk cache alone; Picasso
                    // retries failed network loads and, on a retry without a network, asks the
                    // downloader for its disk cache only.
                    final Downloader.Response response = downloader.load(uri, false);
                    if (response == null) {
                        throw new IOException("No response for " + uri);
                    }
                    in = response.getInputStream();
                    from = response.cached ? LoadedFrom.DISK : LoadedFrom.NETWORK;
                }
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                if (bitmap == null) {
                    throw new IOException("Cannot decode " + uri);
                }
                cache.set(uri.toString(), bitmap);
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                error = e;
            }
            deliver(bitmap, from, error);
        }

        private void deliver(final Bitmap bitmap, final LoadedFrom from, final Throwable error) {

            mainHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (error != null && listener != null) {
                        listener.onImageLoadFailed(Picasso.this, uri, error);
                    }
                    if (!pending.remove(target, Load.this)) {
                        return;
                    }
                    if (error == null) {
                        target.onBitmapLoaded(bitmap, from);
                    } else {
                        // The error drawable is always null here; Picasso passes the one set on
                        // the request with error().
                        target.onBitmapFailed(null);
                    }
                }
            });
        }
    }
}
