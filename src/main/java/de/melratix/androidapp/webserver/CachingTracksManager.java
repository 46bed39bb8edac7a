/*
 * Contract that takes the proxy's host and port from AudioStreamServer, builds caching URLs for
 * tracks, and measures and clears cached and downloaded streams.
 */
package de.melratix.androidapp.webserver;

import domain.models.Track;

import java.net.InetAddress;
import java.util.concurrent.Future;

public interface CachingTracksManager {
    void setConnection(InetAddress host, int port);

    Future removeNotUsedTracksAsync();

    String generateCachingUrlForTrack(String originalUrl, Track track, String settingQuality);

    long getCachedStreamsSize();

    long getDownloadedStreamsSize();

    boolean canStartCaching();

    void clearCachedStreams();

    void clearDownloadStreams();
}
