/*
 * Parses the head of an HTTP request from a socket stream. It reads lines up to the first blank
 * line, accepts only GET, and extracts the HTTP version, the request path without its leading
 * slash, and the start offset of a Range header. process() must run before the getters; a read
 * failure or a non-GET request surfaces as InvalidHeadersException.
 */
package de.melratix.androidapp.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class CachingProxyHeaders {

    private InputStream inputStream;
    private int bytesToSkip;
    private String httpVersion;
    private String url;

    public CachingProxyHeaders(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getUrl() {
        return url;
    }

    public int getBytesToSkip() {
        return bytesToSkip;
    }

    public String getHttpVersion() {
        return httpVersion;
    }

    public CachingProxyHeaders process() {
        try {
            processHeaders();
            return this;
        } catch (IOException e) {
            throw new InvalidHeadersException();
        }
    }

    private void processHeaders() throws IOException {
        // Lines are rejoined with "\r\n" and then split on "\n", so each element keeps a trailing
        // "\r", which the version extraction depends on.
        String[] headerLines = getHeadersFromStream().split("\n");
        String httpStatusLine = headerLines[0];
        if (invalidHttpRequest(httpStatusLine)) {
            throw new InvalidHeadersException();
        }
        processHeadersToGetHttpVersion(httpStatusLine);
        processHeadersToGetUrl(httpStatusLine);
        processHeadersToGetRange(headerLines);
    }

    private String getHeadersFromStream() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String text = "";
        String line;
        while ((line = reader.readLine()) != null) {
            // Stops at the blank line and leaves any body unread. An empty stream gives an empty
            // string, which fails the GET check.
            if (line.isEmpty()) break;
            text += line + "\r\n";
        }
        return text;
    }

    private boolean invalidHttpRequest(String httpStatusLine) {
        return !httpStatusLine.startsWith("GET ");
    }

    private void processHeadersToGetHttpVersion(String httpStatusLine) {
        // For "GET /localDownloaded/42 HTTP/1.1\r" this gives "HTTP/1.1".
        httpVersion = httpStatusLine.substring(httpStatusLine.indexOf("HTTP"), httpStatusLine.indexOf("\r"));
    }

    private void processHeadersToGetUrl(String httpStatusLine) {
        url = httpStatusLine.substring(4);
        int charPos = url.indexOf(' ');
        if (charPos != -1) {
            // Removes the leading slash and everything from the first space, so
            // "/localDownloaded/42 HTTP/1.1\r" becomes "localDownloaded/42".
            url = url.substring(1, charPos);
        }
    }

    private void processHeadersToGetRange(String[] headerLines) {
        // Matching is case-sensitive, and the last Range line wins. "Range: bytes=500-1000\r"
        // yields 500, while "bytes=-500" keeps its dash and the "\r", fails to parse, and leaves
        // 0.
        bytesToSkip = 0;
        for (String headerLine : headerLines) {
            if (headerLine.startsWith("Range: bytes=")) {
                headerLine = headerLine.substring(13);
                int charPos = headerLine.indexOf('-');
                if (charPos > 0) {
                    headerLine = headerLine.substring(0, charPos);
                }
                try {
                    bytesToSkip = Integer.parseInt(headerLine);
                } catch (NumberFormatException e) {
                    bytesToSkip = 0;
                }
            }
        }
    }

    public class InvalidHeadersException extends RuntimeException {

    }
}
