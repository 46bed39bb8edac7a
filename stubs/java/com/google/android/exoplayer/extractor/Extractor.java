/*
 * Stand-in for ExoPlayer 1.x's extractor.Extractor, written from the app's calls: here it reads
 * the container header at the start of a stream, enough to place byte offsets on the time line;
 * no samples are extracted (see ExoPlayer).
 */
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.ParserException;

public interface Extractor {

    /**
     * @param head     the first bytes of the stream
     * @param complete no more bytes will be offered: the stream ended or the head is full
     * @return true once the header is read; false when more bytes are needed
     * @throws ParserException when the bytes are not in this extractor's format
     */
    boolean readHeader(byte[] head, int length, boolean complete) throws ParserException;

    /** The play time in milliseconds at a byte offset, or -1 when it can't be told. */
    long bytesToMs(long bytes, long streamLength);
}
