/*
 * Stand-in for OkHttp 1.x's OkHttpClient, written from the app's calls: a URLStreamHandlerFactory
 * for http and https whose open(URL) hands out the JDK's own HttpURLConnection, with the
 * client's timeouts and response cache applied. Every served 1.x OkHttpClient is final, while
 * transport.OfflineModeAwareOkHttpClient extends it.
 */
package com.squareup.okhttp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.TimeUnit;

public class OkHttpClient implements URLStreamHandlerFactory {

    /**
     * Made when this class loads, which is before any instance can be installed as the factory,
     * so they carry the JDK's handlers. A URL built against one of them inherits its handler and
     * never asks the installed factory, so open() can't call back into itself. (Where a copy of
     * this class from another class loader is installed already, as under Robolectric, they go
     * once through that copy, which ends at the JDK.)
     */
    private static final URL JDK_HTTP = jdkUrl("http://localhost/");
    private static final URL JDK_HTTPS = jdkUrl("https://localhost/");

    /**
     * The JDK reads ResponseCache.getDefault() once, while a connection is constructed: open()
     * sets it to this client's cache for that moment.
     */
    private static final Object DEFAULT_CACHE_LOCK = new Object();

    private int connectTimeoutMs;
    private int readTimeoutMs;
    private ResponseCache responseCache;

    private static URL jdkUrl(final String spec) {

        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    public void setConnectTimeout(final long timeout, final TimeUnit unit) {

        connectTimeoutMs = (int) unit.toMillis(timeout);
    }

    public void setReadTimeout(final long timeout, final TimeUnit unit) {

        readTimeoutMs = (int) unit.toMillis(timeout);
    }

    public ResponseCache getResponseCache() {

        return responseCache;
    }

    public void setResponseCache(final ResponseCache responseCache) {

        this.responseCache = responseCache;
    }

    public HttpURLConnection open(final URL url) {

        final URL jdk = "https".equalsIgnoreCase(url.getProtocol()) ? JDK_HTTPS : JDK_HTTP;
        try {
            final HttpURLConnection connection;
            synchronized (DEFAULT_CACHE_LOCK) {
                final ResponseCache previous = ResponseCache.getDefault();
                if (responseCache != null) {
                    ResponseCache.setDefault(responseCache);
                }
                try {
                    connection = (HttpURLConnection) new URL(jdk, url.toExternalForm()).openConnection();
                } finally {
                    ResponseCache.setDefault(previous);
                }
            }
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            return connection;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {

        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {

            @Override
            protected URLConnection openConnection(final URL url) {

                return open(url);
            }

            @Override
            protected int getDefaultPort() {

                return "http".equals(protocol) ? 80 : 443;
            }
        };
    }
}
