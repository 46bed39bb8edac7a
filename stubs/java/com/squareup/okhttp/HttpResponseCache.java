/*
 * Stand-in for OkHttp 1.x's HttpResponseCache, written from the app's calls (util.HttpCacheUtils):
 * a java.net.ResponseCache on disk, bounded in bytes. It keeps the bodies of plain-http GET
 * responses with status 200 and a Cache-Control max-age, and answers for them, marked with the
 * header X-Cache: HIT, while that age lasts. The JDK connections that OkHttpClient.open hands out
 * read and fill it.
 */
package com.squareup.okhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpResponseCache extends ResponseCache {

    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d{1,9})");

    private final File directory;
    private final long maxSize;

    public HttpResponseCache(final File directory, final long maxSize) throws IOException {

        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /** An entry is the body in a file named after the URI, whose modification time is when it expires. */
    @Override
    public CacheResponse get(final URI uri, final String method, final Map<String, List<String>> requestHeaders) {

        final File body = entry(uri);
        if (!"GET".equals(method) || body.lastModified() <= System.currentTimeMillis()) {
            return null;
        }
        final Map<String, List<String>> headers = new HashMap<String, List<String>>();
        // Only a fixed status line, Content-Length and X-Cache come back; the response's own
        // headers, such as Content-Type, are not stored, unlike OkHttp's cache, which keeps them
        // and replays them.
        headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        headers.put("Content-Length", Collections.singletonList(String.valueOf(body.length())));
        headers.put("X-Cache", Collections.singletonList("HIT"));
        return new CacheResponse() {

            @Override
            public Map<String, List<String>> getHeaders() {

                return headers;
            }

            @Override
            public InputStream getBody() throws IOException {

                return new FileInputStream(body);
            }
        };
    }

    @Override
    public CacheRequest put(final URI uri, final URLConnection connection) throws IOException {

        // Only plain http is kept; OkHttp's cache also keeps https responses, together with their
        // handshake.
        if (!"http".equalsIgnoreCase(uri.getScheme()) || !"GET".equals(((HttpURLConnection) connection).getRequestMethod())) {
            return null;
        }
        final String cacheControl = String.valueOf(connection.getHeaderField("Cache-Control")).toLowerCase();
        final Matcher maxAge = MAX_AGE.matcher(cacheControl);
        // OkHttp's cache also stores responses without max-age, and statuses such as 301, working
        // out their freshness from other headers.
        if (((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK || !maxAge.find()
                || cacheControl.contains("no-store") || cacheControl.contains("no-cache")) {
            return null;
        }
        final long expires = System.currentTimeMillis() + Long.parseLong(maxAge.group(1)) * 1000;
        final File tmp = new File(directory, entry(uri).getName() + ".tmp");
        return new CacheRequest() {

            private boolean done;
            private final OutputStream body = new FileOutputStream(tmp) {

                @Override
                public void close() throws IOException {

                    super.close();
                    if (!done) {
                        done = true;
                        commit(tmp, entry(uri), expires);
                    }
                }
            };

            @Override
            public OutputStream getBody() {

                return body;
            }

            @Override
            public void abort() {

                done = true;
                try {
                    body.close();
                } catch (IOException ignored) {
                }
                tmp.delete();
            }
        };
    }

    /** Stores the entry; when the entries outgrow maxSize, the cache starts again empty. */
    private synchronized void commit(final File tmp, final File body, final long expires) {

        if (!tmp.renameTo(body) || !body.setLastModified(expires)) {
            tmp.delete();
            body.delete();
            return;
        }
        final File[] files = directory.listFiles();
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // OkHttp's cache trims the least recently used entries one by one instead of emptying
        // itself.
        if (size > maxSize) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File entry(final URI uri) {

        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            return new File(directory, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
