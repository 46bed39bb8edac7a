/*
 * Stand-in for Picasso's OkHttpDownloader, written from the app's calls (main.MelratixDependencies):
 * a Downloader over the connections of an OkHttpClient, so image loads get that client's disk
 * cache and offline behaviour.
 */
package com.squareup.picasso;

import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class OkHttpDownloader implements Downloader {

    private final OkHttpClient client;

    public OkHttpDownloader(final OkHttpClient client) {

        this.client = client;
    }

    @Override
    public Response load(final Uri uri, final boolean localCacheOnly) throws IOException {

        if (localCacheOnly) {
            final ResponseCache cache = client.getResponseCache();
            final CacheResponse cached = cache == null ? null
                    : cache.get(URI.create(uri.toString()), "GET", Collections.<String, List<String>>emptyMap());
            if (cached == null) {
                return null;
            }
            final List<String> length = cached.getHeaders().get("Content-Length");
            return new Response(cached.getBody(), true, length == null ? -1 : Long.parseLong(length.get(0)));
        }

        final HttpURLConnection connection = client.open(new URL(uri.toString()));
        final int code = connection.getResponseCode();
        if (code >= 300) {
            final String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(code + " " + message);
        }
        return new Response(connection.getInputStream(), connection.getHeaderField("OkHttp-Response-Source") != null,
                connection.getHeaderFieldLong("Content-Length", -1));
    }
}
