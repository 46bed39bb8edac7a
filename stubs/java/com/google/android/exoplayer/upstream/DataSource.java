/*
 * Stand-in for ExoPlayer 1.x's upstream.DataSource, written from the app's calls: a readable
 * stream of bytes behind a URI (see ExoPlayer).
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** @return the length of the stream in bytes, or -1 when it is unknown */
    long open(Uri uri) throws IOException;

    /** As InputStream.read: the count read, or -1 at the end of the stream. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
