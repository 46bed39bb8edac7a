package de.melratix.androidapp.webserver;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.codec.Codec;

import events.Bus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.inject.Provider;

import online.Connectivity;

import settings.UiSettings;

public class CachingProxy implements Runnable {

    private StorageManager storageManager;
    private TracksDb tracksDb;
    private DownloadDb downloadDb;
    private Bus bus;
    private MyMusicManager myMusicManager;
    private Connectivity connectivity;
    private UiSettings uiSettings;
    private MelratixApi api;
    private AuthenticationManager authenticationManager;
    private MyMusicDb myMusicDb;
    private Provider<Codec> codecProvider;

    private ServerSocket serverSocket;
    private String socketAddress;
    private InetAddress host;
    private int port;
    private Socket client;
    private Thread thread;
    /**
     * Volatile because stop() writes it from another thread while the accept loop reads it on
     * every pass.
     */
    private volatile boolean isRunning;

    public CachingProxy(StorageManager storageManager, TracksDb tracksDb, DownloadDb downloadDb, Bus bus, MyMusicManager myMusicManager, Connectivity connectivity, UiSettings uiSettings, MelratixApi api, AuthenticationManager authenticationManager, MyMusicDb myMusicDb, Provider<Codec> codecProvider) {
        this.storageManager = storageManager;
        this.tracksDb = tracksDb;
        this.downloadDb = downloadDb;
        this.bus = bus;
        this.myMusicManager = myMusicManager;
        this.connectivity = connectivity;
        this.uiSettings = uiSettings;
        this.api = api;
        this.authenticationManager = authenticationManager;
        this.myMusicDb = myMusicDb;
        this.codecProvider = codecProvider;
        try {
            // port is still 0 at this point, so the system picks a free port. Backlog 0 means the
            // implementation default, and binding to loopback limits connections to this device.
            this.serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            // With this timeout, accept() throws SocketTimeoutException every five seconds and run
            // catches it, so the loop can recheck isRunning. Without it, the loop would notice
            // stop() only after the next connection arrived.
            this.serverSocket.setSoTimeout(5000);
            this.socketAddress = this.serverSocket.getLocalSocketAddress().toString();
            this.host = serverSocket.getInetAddress();
            this.port = serverSocket.getLocalPort();
        } catch (IOException e) {
            // A bind failure becomes an unchecked exception, so AudioStreamServer's constructor
            // fails as well.
            throw new FailedToCreateServerSocketException();
        }
    }

    public InetAddress getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void start() {
        thread = new Thread(this);
        // Set before thread.start() so the new thread's first check of the flag already sees true.
        isRunning = true;
        thread.start();
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                client = serverSocket.accept();
                if (client != null) {
                    tryHandleClient();
                }
            } catch (IOException
                    | CachingProxyHeaders.InvalidHeadersException
                    | CachingProxyTrackDetail.InvalidDetailException
                    | DbException
                    | OfflineRequestHandler.TrackNotFoundException
                    e) {
                // Any listed failure, including the periodic timeout, closes whatever socket
                // client currently refers to, and the loop continues. Other unchecked exceptions
                // end the accept thread.
                closeClientSocket();
            }

        }
    }

    /**
     * The headers must be read first, because the track detail works on the parsed URL. The chosen
     * handler then writes its response to the same socket and is responsible for closing it.
     */
    private void tryHandleClient() throws IOException, DbException {
        CachingProxyHeaders headersProcessor = new CachingProxyHeaders(client.getInputStream()).process();
        CachingProxyTrackDetail trackDetail = new CachingProxyTrackDetail(socketAddress, headersProcessor.getUrl()).process();
        // The "high" or "low" string given to CachingRequestHandler is passed to
        // CachingTrackDownloader, which stores it with the cached download.
        switch (trackDetail.getDownloadType()) {
            case Downloaded:
                new OfflineRequestHandler(
                        tracksDb,
                        storageManager,
                        codecProvider,
                        client,
                        headersProcessor.getHttpVersion(),
                        trackDetail.getTrackId(),
                        headersProcessor.getBytesToSkip()
                ).handleRequest();
                break;
            case CacheHigh:
                new CachingRequestHandler(
                        storageManager,
                        tracksDb,
                        downloadDb,
                        bus,
                        myMusicManager,
                        connectivity,
                        uiSettings,
                        api,
                        authenticationManager,
                        myMusicDb,
                        codecProvider,
                        client,
                        headersProcessor.getHttpVersion(),
                        headersProcessor.getBytesToSkip(),
                        trackDetail.getTrackUrl(),
                        trackDetail.getTrackId(),
                        "high"
                ).handleRequest();
                break;
            case CacheLow:
                new CachingRequestHandler(
                        storageManager,
                        tracksDb,
                        downloadDb,
                        bus,
                        myMusicManager,
                        connectivity,
                        uiSettings,
                        api,
                        authenticationManager,
                        myMusicDb,
                        codecProvider,
                        client,
                        headersProcessor.getHttpVersion(),
                        headersProcessor.getBytesToSkip(),
                        trackDetail.getTrackUrl(),
                        trackDetail.getTrackId(),
                        "low"
                ).handleRequest();
                break;
        }
    }

    private void closeClientSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
        }
    }

    public void stop() {
        isRunning = false;
        // The interrupt alone does not end a blocked accept(); the loop exits once the timeout
        // fires and it sees isRunning as false.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        try {
            // Closed only after the thread has finished, so no accept() is still using it.
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    private class FailedToCreateServerSocketException extends RuntimeException {
    }
}
