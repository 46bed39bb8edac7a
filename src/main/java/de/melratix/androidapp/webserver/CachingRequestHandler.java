/*
 * Serves one caching request by fetching the upstream track URL and relaying its bytes to the
 * local client behind its own 200 or 206 response head. It also copies every chunk into a
 * CachingTrackDownloader that writes the cache file. If the client disconnects mid-stream, the
 * remaining upstream data is handed to the downloader to finish in the background and normal
 * cleanup is skipped. Otherwise, cleanup closes the streams, the connection, the downloader and
 * the socket. IO and database errors are swallowed in handleRequest.
 */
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.inject.Provider;

import online.Connectivity;

import settings.UiSettings;

public class CachingRequestHandler {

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

    private final Socket client;
    private BufferedOutputStream clientOutputStream;
    private HttpURLConnection connection;
    private BufferedInputStream connectionInputStream;
    private String httpVersion;
    private final int bytesToSkip;
    private final String trackUrl;
    private String trackId;
    private String quality;
    private CachingTrackDownloader trackDownloader;
    private byte[] buffer = new byte[2048];
    /**
     * Cleared when the upstream stream is handed to the downloader, so cleanup does not close it
     * while the background thread is still reading.
     */
    private boolean doCleanup = true;

    public CachingRequestHandler(StorageManager storageManager, TracksDb tracksDb, DownloadDb downloadDb, Bus bus, MyMusicManager myMusicManager, Connectivity connectivity, UiSettings uiSettings, MelratixApi api, AuthenticationManager authenticationManager, MyMusicDb myMusicDb, Provider<Codec> codecProvider, Socket client, String httpVersion, int bytesToSkip, String trackUrl, String trackId, String quality) throws FileNotFoundException, DbException {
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
        this.client = client;
        this.httpVersion = httpVersion;
        this.bytesToSkip = bytesToSkip;
        this.trackUrl = trackUrl;
        this.trackId = trackId;
        this.quality = quality;
    }

    public void handleRequest() {
        try {
            doHandleRequest();
        } catch (IOException | DbException e) {
        }
    }

    private void doHandleRequest() throws IOException, DbException {
        try {
            tryHandleRequest();
        } finally {
            if (doCleanup) {
                // Runs even when tryHandleRequest throws, so the socket and downloader are
                // released on failure.
                cleanup();
            }
        }
    }

    private void tryHandleRequest() throws IOException, DbException {
        connection = (HttpURLConnection) new URL(trackUrl).openConnection();
        if (bytesToSkip > 0) {
            // Asks upstream to start where the client's Range header began, so the reply covers
            // only the remainder.
            connection.setRequestProperty("Range", "bytes=" + bytesToSkip + "-");
        }
        // getContentLength connects and returns the length of the possibly ranged reply, or -1
        // when upstream sends none.
        int contentLength = connection.getContentLength();
        String headers;
        if (bytesToSkip > 0) {
            headers =
                    httpVersion + " 206 Partial Content\r\n" +
                            "Accept-Ranges: bytes\r\n" +
                            "Content-Length: " + contentLength + "\r\n" +
                            "Content-Range: bytes " + bytesToSkip + "-" + (bytesToSkip + contentLength - 1) + "/*\r\n" +
                            "Content-Type: audio/mpeg\r\n\r\n";
        } else {
            headers =
                    httpVersion + " 200 OK\r\n" +
                            "Accept-Ranges: bytes\r\n" +
                            "Content-Length: " + contentLength + "\r\n" +
                            "Content-Type: audio/mpeg\r\n\r\n";
        }
        clientOutputStream = new BufferedOutputStream(client.getOutputStream());
        connectionInputStream = new BufferedInputStream(connection.getInputStream());
        // bytesToSkip + contentLength is the full file size the downloader expects, 5000 in the
        // example above.
        trackDownloader = new CachingTrackDownloader(storageManager, tracksDb, downloadDb, bus, trackId, myMusicManager, connectivity, uiSettings, api, authenticationManager, myMusicDb, codecProvider, bytesToSkip + contentLength, quality);
        boolean isFirst = true;
        while (true) {
            int read = connectionInputStream.read(buffer);
            if (read <= 0) break;
            // The response head goes out only once upstream has produced data, so an empty
            // upstream reply leaves the client with no response before cleanup closes it.
            if (isFirst) {
                clientOutputStream.write(headers.getBytes());
                clientOutputStream.flush();
                isFirst = false;
            }
            // The cache is written before the client, so a chunk the client fails to take is
            // already stored.
            trackDownloader.write(buffer, 0, read);
            try {
                clientOutputStream.write(buffer, 0, read);
                clientOutputStream.flush();
            } catch (IOException e) {
                // The client is gone: the downloader keeps reading upstream on its own thread, and
                // this handler stops without running cleanup.
                doCleanup = false;
                trackDownloader.continueDownload(connectionInputStream);
                client.close();
                break;
            }
        }
    }

    private void cleanup() throws IOException {
        // The null checks cover failures that happen before these were opened. The downloader's
        // close is what finalises the cache file.
        if (clientOutputStream != null) {
            clientOutputStream.close();
        }
        if (connectionInputStream != null) {
            connectionInputStream.close();
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (trackDownloader != null) {
            trackDownloader.close();
        }
        client.close();
    }
}
