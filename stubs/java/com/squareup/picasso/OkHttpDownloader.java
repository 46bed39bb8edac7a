/*
 * Stand-in for Picasso's OkHttpDownloader, written from the app's calls (main.MelratixDependencies):
 * a Downloader over the connections of an OkHttpClient, so image loads get that client's disk
 * cache and offline behaviour.
 */
package com.squareup.picasso;

import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpDownloader implements Downloader {

    private final OkHttpClient client;

    public OkHttpDownloader(final OkHttpClient client) {

        this.client = client;
    }

    @Override
    public Response load(final Uri uri, final boolean localCacheOnly) throws IOException {

        final HttpURLConnection connection = client.open(new URL(uri.toString()));
        final int code = connection.getResponseCode();
        if (code >= 300) {
            final String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(code + " " + message);
        }
        return new Response(connection.getInputStream(), connection.getHeaderField("X-Cache") != null,
                connection.getHeaderFieldLong("Content-Length", -1));
    }
}
