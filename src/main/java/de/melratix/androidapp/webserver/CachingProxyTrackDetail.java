/*
 * Classifies a proxy request path. Paths starting with "localDownloaded/" name a stored track by
 * id, and paths starting with "localCaching/" carry the upstream URL, track id and quality in
 * their query. Anything else is rejected with InvalidDetailException. process() fills trackId,
 * trackUrl and downloadType for the getters.
 */
package de.melratix.androidapp.webserver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

class CachingProxyTrackDetail {

    private String socketAddress;
    private String url;
    private String trackUrl;
    private String trackId;
    private DownloadType downloadType;

    public CachingProxyTrackDetail(String socketAddress, String url) {
        this.socketAddress = socketAddress;
        this.url = url;
    }

    public DownloadType getDownloadType() {
        return downloadType;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackId() {
        return trackId;
    }

    public CachingProxyTrackDetail process() {
        trackUrl = null;
        if (url.startsWith("localDownloaded/")) {
            updateTrackId(url);
            downloadType = DownloadType.Downloaded;
        } else if (url.startsWith("localCaching/")) {
            // A missing originalUrl, a URI parse failure, and a query with neither quality value
            // are all swallowed, and downloadType is left unset.
            try {
                updateTrackDetail(url);
                if (url.contains("quality=high")) {
                    downloadType = DownloadType.CacheHigh;
                } else if (url.contains("quality=low")) {
                    downloadType = DownloadType.CacheLow;
                }
            } catch (OriginalUrlNotFoundException e) {
            } catch (IOException | URISyntaxException e) {
            }
        } else {
            throw new InvalidDetailException();
        }
        return this;
    }

    private void updateTrackId(String requestUri) {
        // "localDownloaded/42" gives trackId "42".
        trackId = requestUri.substring("localDownloaded/".length());
    }

    private void updateTrackDetail(String requestUri) throws MalformedURLException, URISyntaxException {
        URI uri = new URI("http:/" + socketAddress + requestUri);
        String uriQuery = uri.getQuery();
        String originalUrl = "originalUrl=";
        trackUrl = null;
        if (uriQuery.contains(originalUrl)) {
            trackUrl = uriQuery.substring(uriQuery.indexOf(originalUrl) + originalUrl.length());
            trackId = trackUrl.substring(trackUrl.indexOf("&trackId=") + "&trackId=".length(), trackUrl.indexOf("&quality="));
            trackUrl = trackUrl.substring(0, trackUrl.indexOf("&trackId="));
        }
        if (trackUrl == null) {
            throw new OriginalUrlNotFoundException();
        }
    }

    public enum DownloadType {
        Downloaded, CacheLow, CacheHigh
    }

    public class InvalidDetailException extends RuntimeException {

    }

    private class OriginalUrlNotFoundException extends RuntimeException {

    }
}
