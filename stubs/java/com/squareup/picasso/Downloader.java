/*
 * Stand-in for Picasso's Downloader, written from the app's calls (images.PicassoImages,
 * io.DownloaderResponseBasedInputSupplier): fetches the bytes behind an image URI.
 */
package com.squareup.picasso;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface Downloader {

    /**
     * @param localCacheOnly answer only from the disk cache; null when it holds nothing
     */
    Response load(Uri uri, boolean localCacheOnly) throws IOException;

    class Response {

        final InputStream stream;
        final boolean cached;
        final long contentLength;

        public Response(final InputStream stream, final boolean loadedFromCache, final long contentLength) {

            this.stream = stream;
            this.cached = loadedFromCache;
            this.contentLength = contentLength;
        }

        public InputStream getInputStream() {

            return stream;
        }

        /** -1 when the length is unknown. */
        public long getContentLength() {

            return contentLength;
        }
    }
}
