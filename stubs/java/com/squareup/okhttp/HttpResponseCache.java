/*
 * Stand-in for OkHttp 1.x's HttpResponseCache, written from the app's calls (util.HttpCacheUtils):
 * a java.net.ResponseCache on disk, bounded in bytes. It keeps plain-http GET responses with
 * status 200 and a Cache-Control max-age, and answers for them while that age lasts. The JDK
 * connections that OkHttpClient.open hands out read and fill it.
 */
package com.squareup.okhttp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpResponseCache extends ResponseCache {

    private final File directory;
    private final long maxSize;

    public HttpResponseCache(final File directory, final long maxSize) throws IOException {

        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        this.directory = directory;
        this.maxSize = maxSize;
    }

    @Override
    public CacheResponse get(final URI uri, final String method, final Map<String, List<String>> requestHeaders) throws IOException {

        if (!"GET".equals(method) || !"http".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        final File meta = new File(directory, key(uri) + ".0");
        final File body = new File(directory, key(uri) + ".1");
        if (!meta.isFile() || !body.isFile()) {
            return null;
        }
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        final long storedAt;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(meta), StandardCharsets.UTF_8))) {
            if (!uri.toString().equals(reader.readLine())) {
                return null;
            }
            storedAt = Long.parseLong(reader.readLine());
            headers.put(null, Collections.singletonList(reader.readLine()));
            for (String line; (line = reader.readLine()) != null; ) {
                final int colon = line.indexOf(':');
                headers.computeIfAbsent(line.substring(0, colon), k -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            }
        } catch (RuntimeException e) {
            return null;
        }
        if (System.currentTimeMillis() - storedAt >= maxAgeMillis(headers)) {
            return null;
        }
        headers.put("OkHttp-Response-Source", Collections.singletonList("CACHE 200"));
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

        if (!"http".equalsIgnoreCase(uri.getScheme()) || !(connection instanceof HttpURLConnection)
                || !"GET".equals(((HttpURLConnection) connection).getRequestMethod())) {
            return null;
        }
        final Map<String, List<String>> headers = connection.getHeaderFields();
        final List<String> statusLine = headers.get(null);
        if (statusLine == null || statusLine.isEmpty() || !statusLine.get(0).matches("HTTP/\\S+ 200\\b.*") || maxAgeMillis(headers) <= 0) {
            return null;
        }
        final String key = key(uri);
        final File tmp = new File(directory, key + ".tmp");
        final OutputStream out = new FileOutputStream(tmp);
        return new CacheRequest() {

            private boolean done;

            @Override
            public OutputStream getBody() {

                return new OutputStream() {

                    @Override
                    public void write(final int b) throws IOException {

                        out.write(b);
                    }

                    @Override
                    public void write(final byte[] b, final int off, final int len) throws IOException {

                        out.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {

                        out.close();
                        if (!done) {
                            done = true;
                            commit(uri, key, tmp, headers);
                        }
                    }
                };
            }

            @Override
            public void abort() {

                done = true;
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                tmp.delete();
            }
        };
    }

    private synchronized void commit(final URI uri, final String key, final File tmp, final Map<String, List<String>> headers) throws IOException {

        final File meta = new File(directory, key + ".0");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(meta), StandardCharsets.UTF_8)) {
            writer.write(uri + "\n" + System.currentTimeMillis() + "\n" + headers.get(null).get(0) + "\n");
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        writer.write(header.getKey() + ": " + value + "\n");
                    }
                }
            }
        }
        if (!tmp.renameTo(new File(directory, key + ".1"))) {
            meta.delete();
            tmp.delete();
            return;
        }
        trimToSize();
    }

    /** Drops the least recently stored entries until the directory fits in maxSize. */
    private void trimToSize() {

        final File[] files = directory.listFiles((dir, name) -> name.endsWith(".1"));
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            final String name = files[i].getName();
            new File(directory, name.substring(0, name.length() - 2) + ".0").delete();
            files[i].delete();
        }
    }

    /** The Cache-Control max-age in milliseconds; 0 when absent or when no-store forbids keeping. */
    private static long maxAgeMillis(final Map<String, List<String>> headers) {

        long maxAge = 0;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase("Cache-Control")) {
                for (String value : header.getValue()) {
                    for (String directive : value.split(",")) {
                        directive = directive.trim().toLowerCase();
                        if (directive.equals("no-store") || directive.equals("no-cache")) {
                            return 0;
                        }
                        if (directive.startsWith("max-age=")) {
                            try {
                                maxAge = Long.parseLong(directive.substring(8)) * 1000;
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            }
        }
        return maxAge;
    }

    private static String key(final URI uri) {

        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
