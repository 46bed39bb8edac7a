/*
 * Stand-in for okhttp-apache's OkApacheClient, written from the app's calls: an Apache HttpClient
 * (registered as one in main.MelratixDependencies) that runs each request over a connection from
 * OkHttpClient.open and builds the Apache response from it: status, headers and body. Bodies of
 * 4xx/5xx answers come from the error stream.
 */
package com.squareup.okhttp.apache;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class OkApacheClient extends CloseableHttpClient {

    private final OkHttpClient client;
    private final HttpParams params = new BasicHttpParams();

    public OkApacheClient(final OkHttpClient client) {

        this.client = client;
    }

    @Override
    protected CloseableHttpResponse doExecute(final HttpHost target, final HttpRequest request, final HttpContext context) throws IOException {

        final String uri = request instanceof HttpUriRequest && ((HttpUriRequest) request).getURI().isAbsolute()
                ? ((HttpUriRequest) request).getURI().toString()
                : target.toURI() + request.getRequestLine().getUri();
        final HttpURLConnection connection = client.open(new URL(uri));
        connection.setRequestMethod(request.getRequestLine().getMethod());
        for (Header header : request.getAllHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }

        if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity.getContentType() != null && connection.getRequestProperty("Content-Type") == null) {
                connection.addRequestProperty("Content-Type", entity.getContentType().getValue());
            }
            if (entity.getContentEncoding() != null && connection.getRequestProperty("Content-Encoding") == null) {
                connection.addRequestProperty("Content-Encoding", entity.getContentEncoding().getValue());
            }
            connection.setDoOutput(true);
            if (entity.getContentLength() >= 0) {
                connection.setFixedLengthStreamingMode(entity.getContentLength());
            } else {
                connection.setChunkedStreamingMode(8192);
            }
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
        }

        final int code = connection.getResponseCode();
        final Response response = new Response(connection, code, connection.getResponseMessage());
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
        }

        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (body == null) {
            body = new ByteArrayInputStream(new byte[0]);
        }
        final InputStreamEntity entity = new InputStreamEntity(body, headerLength(response));
        if (response.getFirstHeader("Content-Type") != null) {
            entity.setContentType(response.getFirstHeader("Content-Type"));
        }
        if (response.getFirstHeader("Content-Encoding") != null) {
            entity.setContentEncoding(response.getFirstHeader("Content-Encoding"));
        }
        response.setEntity(entity);
        return response;
    }

    private static long headerLength(final Response response) {

        final Header length = response.getFirstHeader("Content-Length");
        try {
            return length == null ? -1 : Long.parseLong(length.getValue().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    @Deprecated
    public HttpParams getParams() {

        return params;
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {

        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {

    }

    /** The Apache response; closing it releases the connection. */
    private static class Response extends BasicHttpResponse implements CloseableHttpResponse {

        private final HttpURLConnection connection;

        Response(final HttpURLConnection connection, final int code, final String reason) {

            super(HttpVersion.HTTP_1_1, code, reason);
            this.connection = connection;
        }

        @Override
        public void close() {

            connection.disconnect();
        }
    }
}
