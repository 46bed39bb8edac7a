/*
 * Writes a streamed track into the track cache through an encoding stream and promotes the file
 * once complete. A static list of track ids, locked on the list itself, lets at most one instance
 * per track open a ".caching" file. An instance that finds the track in progress, unknown or
 * already cached gets no output stream, so its write and close do nothing. close() renames the
 * file to its cache key when the byte count matches the expected size, then records the download
 * and notifies the app.
 */
package de.melratix.androidapp.webserver;

import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.codec.Codec;
import de.melratix.androidapp.view.activity.SidebarActivity;

import domain.models.Track;

import events.Bus;

import io.EncodingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

import online.Connectivity;

import settings.UiSettings;

public class CachingTrackDownloader {
    /**
     * Ids that have an open .caching file; every read and change of this list happens inside
     * synchronized (currentTrackIds).
     */
    private static List<Long> currentTrackIds = new ArrayList<Long>();

    private DownloadDb downloadDb;
    private Bus bus;
    private MyMusicManager myMusicManager;
    private Connectivity connectivity;
    private UiSettings uiSettings;
    private MelratixApi api;
    private AuthenticationManager authenticationManager;
    private MyMusicDb myMusicDb;
    private int expectedFileSize;
    private String quality;
    private long totalBytesWritten = 0;

    private byte[] buffer = new byte[2048];
    private final Long cachingTrackId;
    private Track track;
    private File cachedFile;
    private File cachingFile;
    private BufferedOutputStream fileOutputStream;

    public CachingTrackDownloader(StorageManager storageManager, TracksDb tracksDb, DownloadDb downloadDb, Bus bus, String trackId, MyMusicManager myMusicManager, Connectivity connectivity, UiSettings uiSettings, MelratixApi api, AuthenticationManager authenticationManager, MyMusicDb myMusicDb, Provider<Codec> codecProvider, int expectedFileSize, String quality) throws DbException, FileNotFoundException {
        this.downloadDb = downloadDb;
        this.bus = bus;
        this.myMusicManager = myMusicManager;
        this.connectivity = connectivity;
        this.uiSettings = uiSettings;
        this.api = api;
        this.authenticationManager = authenticationManager;
        this.myMusicDb = myMusicDb;
        this.expectedFileSize = expectedFileSize;
        this.quality = quality;
        // A non-numeric id throws NumberFormatException out of the constructor.
        cachingTrackId = Long.parseLong(trackId);
        synchronized (currentTrackIds) {
        if (!currentTrackIds.contains(cachingTrackId)) {
            track = tracksDb.getTrack(cachingTrackId);
            if (track != null) {
                cachedFile = new File(storageManager.getTrackCache(), track.getCacheKey());
                // File.length() is 0 for a missing file, so caching starts unless a non-empty
                // cached copy already exists.
                if (cachedFile.length() == 0) {
                    cachingFile = new File(storageManager.getTrackCache(), track.getCacheKey() + ".caching");
                    fileOutputStream = new EncodingOutputStream(new FileOutputStream(cachingFile), codecProvider.get());
                    // Registered only after the file stream has opened, so if opening throws, the
                    // id is not left in the list.
                    currentTrackIds.add(cachingTrackId);
                }
            }
        }
        }
    }

    public synchronized void write(byte[] bytes, int offset, int byteCount) throws IOException {
        if (fileOutputStream != null) {
            fileOutputStream.write(bytes, offset, byteCount);
            fileOutputStream.flush();
            // Both callers pass offset 0, so this adds byteCount.
            totalBytesWritten += byteCount - offset;
        }
    }

    public void close() {
        if (fileOutputStream != null) {
            try {
                synchronized (currentTrackIds) {
                    // Released first so that a later request for the same track can start a new
                    // cache file.
                    currentTrackIds.remove(cachingTrackId);
                }
                fileOutputStream.close();
                // If the count differs from the expected size, the .caching file is not renamed
                // and nothing is recorded.
                if (totalBytesWritten == expectedFileSize) {
                    if (cachingFile.renameTo(cachedFile)) {
                        // The database entry and the event follow only a successful rename.
                        downloadDb.addCachedDownload(track, null, quality);
                        bus.post(new TrackStatusChangedEvent(track, DownloadStatus.CACHED, null));
                        SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
                        SidebarActivity.UpdateTrackAlbum(bus, myMusicManager, downloadDb, track, api);
                    }
                }
            } catch (IOException | DbException e) {
            }
        }
    }

    /**
     * Hand-off point used by CachingRequestHandler when its client disconnects. Without a cache
     * file there is nothing to finish, so the upstream stream is simply closed.
     */
    public void continueDownload(final BufferedInputStream inputStream) {
        if (fileOutputStream != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tryContinueDownload(inputStream);
                    } catch (IOException e) {
                    }
                }
            }).start();
        } else {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    private void tryContinueDownload(BufferedInputStream inputStream) throws IOException {
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read > 0) {
                    write(buffer, 0, read);
                } else {
                    break;
                }
            }
        } finally {
            // The finally block releases the id and closes the upstream stream even when a read
            // fails.
            close();
            inputStream.close();
        }
    }
}
