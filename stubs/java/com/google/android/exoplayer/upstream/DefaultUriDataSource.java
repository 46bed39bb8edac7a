/*
 * Stand-in for ExoPlayer 1.x's upstream.DefaultUriDataSource, written from the app's calls
 * (ExtractorRendererBuilder): reads http(s) URIs over HttpURLConnection with the given user agent,
 * and file URIs from disk. HTTP failures arrive as HttpDataSourceException: a status other than
 * 2xx without a cause, a stream that ends short of its Content-Length with an EOFException cause,
 * any other I/O error as the cause (see ExoPlayer).
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource implements DataSource {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream in;
    private long remaining;

    public DefaultUriDataSource(final Context context, final String userAgent) {

        // The context is ignored here; ExoPlayer's class uses it to read asset and content URIs.
        this.userAgent = userAgent;
    }

    @Override
    public long open(final Uri uri) throws IOException {

        final String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            try {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", userAgent);
                final int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    // ExoPlayer throws its InvalidResponseCodeException subclass, carrying the
                    // status code, in this case; the stub throws the plain exception.
                    throw new HttpDataSource.HttpDataSourceException("Response code: " + code);
                }
                in = connection.getInputStream();
                remaining = connection.getContentLengthLong();
            } catch (IOException e) {
                close();
                throw e instanceof HttpDataSource.HttpDataSourceException ? e : new HttpDataSource.HttpDataSourceException(e);
            }
        } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            final File file = new File(uri.getPath());
            in = new FileInputStream(file);
            remaining = file.length();
        } else {
            // Content and asset URIs fail here, unlike ExoPlayer's class, which reads them.
            throw new IOException("Unsupported URI scheme: " + scheme);
        }
        return remaining;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {

        if (remaining == 0) {
            return -1;
        }
        try {
            final int read = in.read(buffer, offset, remaining > 0 ? (int) Math.min(length, remaining) : length);
            if (read == -1 && remaining > 0) {
                throw new EOFException(remaining + " bytes short of the stream's length");
            }
            if (read > 0 && remaining > 0) {
                remaining -= read;
            }
            return read;
        } catch (IOException e) {
            throw connection != null ? new HttpDataSource.HttpDataSourceException(e) : e;
        }
    }

    @Override
    public void close() throws IOException {

        try {
            if (in != null) {
                in.close();
            }
        } finally {
            in = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
