/*
 * Stand-in for ExoPlayer 1.x's upstream.HttpDataSource, written from the app's calls: its
 * exception, which wraps what went wrong on an HTTP stream (see ExoPlayer).
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    class HttpDataSourceException extends IOException {

        public HttpDataSourceException(final String message) {

            super(message);
        }

        public HttpDataSourceException(final IOException cause) {

            super(cause);
        }
    }
}
