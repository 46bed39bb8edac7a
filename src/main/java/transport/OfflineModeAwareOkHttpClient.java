/*
 * An OkHttpClient that hands out a fake connection instead of a real one while the UI offline mode
 * is active. The mode is checked each time a connection is opened, so toggling it affects later
 * opens, not connections that are already open. The fake connection does no network work: connect,
 * disconnect and the setters do nothing. It reports status 423 with the message "OFFLINE" and an
 * error body of "OFFLINE", and several other getters throw UnsupportedOperationException.
 */
package transport;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;

import settings.UiSettings;

public class OfflineModeAwareOkHttpClient extends OkHttpClient {

    private final UiSettings uiSettings;

    public OfflineModeAwareOkHttpClient(final UiSettings uiSettings) {

        this.uiSettings = uiSettings;
    }

    @Override
    public HttpURLConnection open(final URL url) {

        HttpURLConnection connection;

        if (uiSettings.isOfflineModeActive()) {

            // No socket is opened here; a caller reading the status gets 423 instead of a network
            // error.
            connection = new OfflineConnection(url);
        } else {

            connection = super.open(url);
        }

        return connection;
    }

    /**
     * Only the members a request and its status read go through have working overrides; the rest
     * either throw or inherit HttpURLConnection behavior.
     */
    private static class OfflineConnection extends HttpURLConnection {

        protected OfflineConnection(final URL url) {

            super(url);
        }

        @Override
        public void disconnect() {

        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public void connect() throws IOException {

        }

        /**
         * A new stream is created on each call, so every read starts from the beginning of the
         * body.
         */
        @Override
        public InputStream getErrorStream() {

            return new ByteArrayInputStream("OFFLINE".getBytes());
        }

        @Override
        public Permission getPermission() throws IOException {

            throw new UnsupportedOperationException();
        }

        @Override
        public String getRequestMethod() {

            throw new UnsupportedOperationException();
        }

        @Override
        public int getResponseCode() throws IOException {

            // 423 is the HTTP Locked status, which lets callers tell an offline reply apart from a
            // real server reply by code and message.
            return 423;
        }

        @Override
        public String getResponseMessage() throws IOException {

            return "OFFLINE";
        }

        /**
         * Request setup calls are accepted and ignored, so code that configures the connection
         * runs without error before it reads the status.
         */
        @Override
        public void setRequestMethod(final String method) throws ProtocolException {

        }

        @Override
        public String getContentEncoding() {

            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getInstanceFollowRedirects() {

            throw new UnsupportedOperationException();
        }

        @Override
        public void setInstanceFollowRedirects(final boolean followRedirects) {

        }

        @Override
        public long getHeaderFieldDate(final String field, final long defaultValue) {

            throw new UnsupportedOperationException();
        }

        @Override
        public void setFixedLengthStreamingMode(final long contentLength) {

        }

        @Override
        public void setFixedLengthStreamingMode(final int contentLength) {

        }

        @Override
        public void setChunkedStreamingMode(final int chunkLength) {

        }
    }
}
