/*
 * Looks a track id up in the database, then streams that track's cached file through a
 * codec-decoding input stream to a client socket as an HTTP audio response. The constructor parses
 * the id and fails with TrackNotFoundException when the lookup yields null. handleRequest builds a
 * 200 or 206 header from the file length and the requested offset, skips that many bytes of the
 * decoded stream, and copies the rest in 64 KiB chunks. cleanup closes the streams and the socket
 * after any outcome, so each handler serves one request.
 */
package de.melratix.androidapp.webserver;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.codec.Codec;
import de.melratix.androidapp.util.codec.CodecInputStream;

import domain.models.Track;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.inject.Provider;

/**
 * Serves a track from the track cache to the client socket, decoding it on the fly and
 * honouring a byte offset for partial content requests.
 */
public class OfflineRequestHandler {

	private BufferedOutputStream clientOutputStream;

	private BufferedInputStream inputStream;

	/**
	 * Chunk buffer of 64 KiB, reused for every read of the copy loop.
	 */
	private byte[] buffer = new byte[65536];

	private StorageManager storageManager;

	private Provider<Codec> codecProvider;

	private Socket client;

	private String httpVersion;

    /**
     * Requested start offset; zero or less gives a full 200 response. The skip loop counts it
     * down, which is why tryHandleRequest keeps the original value in originalBytesToSkip.
     */
    private int bytesToSkip;

    private final Track track;

	OfflineRequestHandler(TracksDb tracksDb, StorageManager storageManager, Provider<Codec> codecProvider, Socket client,
                                 String httpVersion, String trackId, int bytesToSkip)
            throws DbException {
        super();

        this.storageManager = storageManager;
		this.codecProvider = codecProvider;
		this.client = client;
		this.httpVersion = httpVersion;
		this.bytesToSkip = bytesToSkip;

        // Get the track
        long cachingTrackId = Long.parseLong(trackId);
        // Long.parseLong above throws NumberFormatException on a non-numeric id, before the
        // database is queried.
        this.track = tracksDb.getTrack(cachingTrackId);

        if (this.track == null) {
            throw new TrackNotFoundException();
        }
	}

	public void handleRequest() throws IOException {
		this.tryHandleRequest();
	}

	private void tryHandleRequest() throws IOException {
		try {
            String headers;
			File cachedFile = new File(this.storageManager.getTrackCache(), track.getCacheKey());

            long fileSize = cachedFile.length();

            if (this.bytesToSkip > 0) {
                // Example: fileSize 1000 and bytesToSkip 200 give Content-Length 800 and
                // Content-Range bytes 200-999.
                headers = this.httpVersion + " 206 Partial Content\r\nAccept-Ranges: bytes\r\nContent-Length: " + (fileSize - bytesToSkip) + "\r\nContent-Range: bytes " + bytesToSkip + "-" + (fileSize - 1) + "/*\r\nContent-Type: audio/mpeg\r\n\r\n";
            } else {
                headers = this.httpVersion + " 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: " + fileSize + "\r\nContent-Type: audio/mpeg\r\n\r\n";
            }

			this.clientOutputStream = new BufferedOutputStream(this.client.getOutputStream());

			// The skip and read calls below act on the bytes the codec stream yields.
			this.inputStream = new CodecInputStream(new FileInputStream(cachedFile), this.codecProvider.get());
			
			int bytesN;
			
			int originalBytesToSkip = this.bytesToSkip;
			
			// skip may move less than asked, so it repeats until the whole offset has been passed
			// or the end of the stream is reached.
			while (this.bytesToSkip > 0) {
				long skipped = inputStream.skip(this.bytesToSkip);
				if (skipped <= 0) {
					break;
				}
				this.bytesToSkip -= skipped;
			}
			
			boolean isFirst = true;
			
			// Bytes still to send, from the file length minus the requested offset. The loop stops
			// when this reaches zero or read returns 0 or -1, whichever comes first.
			long length = fileSize - originalBytesToSkip;
            while (length > 0 && ((bytesN = this.inputStream.read(this.buffer)) > 0)) {
                // Headers are only sent once the first chunk of data is available
                if (isFirst) {
                    // If no data is read, for example on an empty file or an offset at or past the
                    // end, no header is ever written and the client just sees the socket close.
                    clientOutputStream.write(headers.getBytes());
                    clientOutputStream.flush();
                    isFirst = false;
                }
                clientOutputStream.write(this.buffer, 0, bytesN);
                // Flushing after each chunk sends data to the client as soon as it is decoded
                // instead of waiting for the buffer to fill.
                clientOutputStream.flush();
                length -= bytesN;
            }
		} finally {
			this.cleanup();
		}
	}

	/**
	 * The nested finally blocks make sure the input stream and the socket are still closed when an
	 * earlier close throws.
	 */
	private void cleanup() throws IOException {
        try {
            if (this.clientOutputStream != null) {
                this.clientOutputStream.close();
            }
        } finally {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
            } finally {
                this.client.close();
            }
        }
	}

    /**
     * A non-static inner class, so each instance is tied to a handler; the constructor throws it
     * when the track lookup returns null.
     */
    public class TrackNotFoundException extends RuntimeException {}
}
