/*
 * Wires up the local audio proxy. The constructor builds a CachingProxy, which binds its loopback
 * socket while it is being constructed. It then passes that socket's address and port to the
 * offline and caching track managers, and only after that starts the proxy's accept thread.
 * shutdown stops that thread and closes the socket.
 */
package de.melratix.androidapp.webserver;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.codec.Codec;

import events.Bus;

import java.net.InetAddress;

import javax.inject.Provider;

import online.Connectivity;

import settings.UiSettings;

public class AudioStreamServer {
    private final CachingProxy cachingProxy;

    public AudioStreamServer(OfflineTrackManager offlineTrackManager,
                             CachingTracksManager cachingTracksManager,
                             StorageManager storageManager,
                             TracksDb tracksDb,
                             DownloadDb downloadDb,
                             Bus bus,
                             MyMusicManager myMusicManager,
                             Connectivity connectivity,
                             UiSettings uiSettings,
                             MelratixApi api,
                             AuthenticationManager authenticationManager,
                             MyMusicDb myMusicDb,
                             Provider<Codec> codecProvider) {
        cachingProxy = new CachingProxy(storageManager, tracksDb, downloadDb, bus, myMusicManager, connectivity, uiSettings, api, authenticationManager, myMusicDb, codecProvider);
        // Host and port are already fixed because the proxy binds in its own constructor, so both
        // managers have the address before any connection is accepted.
        InetAddress host = cachingProxy.getHost();
        offlineTrackManager.setConnection(host, cachingProxy.getPort());
        cachingTracksManager.setConnection(host, cachingProxy.getPort());
        cachingProxy.start();
    }

    /**
     * Blocks until the accept thread ends, which can take up to the proxy's five-second accept
     * timeout, or longer while a request is being served.
     */
    public void shutdown() {
        cachingProxy.stop();
    }
}
