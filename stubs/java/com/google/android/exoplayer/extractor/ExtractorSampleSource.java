/*
 * Stand-in for ExoPlayer 1.x's extractor.ExtractorSampleSource, written from the app's calls
 * (ExtractorRendererBuilder): on its own thread it reads the whole stream from the data source,
 * hands the head to the extractor, and counts the bytes, from which the player tells the
 * duration and how far the stream is buffered (see ExoPlayer).
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class ExtractorSampleSource {

    private static final int HEAD_SIZE = 256 * 1024;

    private final Uri uri;
    private final DataSource dataSource;
    private final Extractor extractor;
    private volatile long streamLength = -1;
    private volatile long loadedBytes;
    private volatile boolean prepared;
    private volatile boolean loaded;
    private volatile boolean canceled;
    private volatile IOException error;

    /** Decoded samples are not kept, so the buffer size bounds nothing here. */
    public ExtractorSampleSource(final Uri uri, final DataSource dataSource, final Extractor extractor,
                                 final int downstreamRendererCount, final int requestedBufferSize) {

        this.uri = uri;
        this.dataSource = dataSource;
        this.extractor = extractor;
    }

    public void start() {

        final Thread loader = new Thread(new Runnable() {

            @Override
            public void run() {

                load();
            }
        }, "ExtractorSampleSource");
        loader.setDaemon(true);
        loader.start();
    }

    /** The loader leaves off at its next read. */
    public void stop() {

        canceled = true;
    }

    private void load() {

        final byte[] head = new byte[HEAD_SIZE];
        final byte[] buffer = new byte[16 * 1024];
        int headLength = 0;
        try {
            streamLength = dataSource.open(uri);
            int read;
            while (!canceled && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                if (!prepared) {
                    final int copied = Math.min(read, HEAD_SIZE - headLength);
                    System.arraycopy(buffer, 0, head, headLength, copied);
                    headLength += copied;
                    prepared = extractor.readHeader(head, headLength, headLength == HEAD_SIZE);
                }
                loadedBytes += read;
            }
            if (!canceled) {
                prepared = prepared || extractor.readHeader(head, headLength, true);
                loaded = true;
            }
        } catch (IOException e) {
            if (!canceled) {
                error = e;
            }
        } finally {
            try {
                dataSource.close();
            } catch (IOException ignored) {
            }
        }
    }

    public IOException getError() {

        return error;
    }

    /** The extractor has read the header. */
    public boolean isPrepared() {

        return prepared;
    }

    /** The whole stream has been read. */
    public boolean isLoaded() {

        return loaded;
    }

    /** In milliseconds, -1 while unknown. */
    public long getDurationMs() {

        final long length = streamLength >= 0 ? streamLength : loaded ? loadedBytes : -1;
        return prepared && length >= 0 ? extractor.bytesToMs(length, length) : -1;
    }

    /** How far playback can go on the bytes read so far, in milliseconds; -1 while unknown. */
    public long getBufferedPositionMs() {

        if (loaded) {
            return getDurationMs();
        }
        return prepared ? extractor.bytesToMs(loadedBytes, streamLength) : -1;
    }

    public int getBufferedPercentage() {

        if (loaded) {
            return 100;
        }
        return streamLength > 0 ? (int) (loadedBytes * 100 / streamLength) : 0;
    }
}
