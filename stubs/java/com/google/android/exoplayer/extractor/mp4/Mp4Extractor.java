/*
 * Stand-in for ExoPlayer 1.x's extractor.mp4.Mp4Extractor, written from the app's calls: checks
 * the ftyp box and reads the duration from moov/mvhd, which must lie in the stream's head (files
 * made for streaming keep moov first); byte offsets are timed in proportion to the stream length
 * (see ExoPlayer).
 */
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.extractor.Extractor;

public final class Mp4Extractor implements Extractor {

    private long durationMs;

    @Override
    public boolean readHeader(final byte[] head, final int length, final boolean complete) throws ParserException {

        if (length < 8) {
            if (!complete) {
                return false;
            }
            throw new ParserException("Too short for MP4");
        }
        if (!"ftyp".equals(type(head, 4))) {
            throw new ParserException("No ftyp box");
        }
        long pos = 0;
        while (pos + 8 <= length) {
            final int at = (int) pos;
            long size = uint32(head, at);
            int headerSize = 8;
            if (size == 1) {
                if (at + 16 > length) {
                    break;
                }
                size = (uint32(head, at + 8) << 32) | uint32(head, at + 12);
                headerSize = 16;
            } else if (size == 0) {
                size = Long.MAX_VALUE / 2;
            }
            if (size < headerSize) {
                throw new ParserException("Bad MP4 box size");
            }
            final String type = type(head, at + 4);
            if ("moov".equals(type)) {
                pos += headerSize;
            } else if ("mvhd".equals(type)) {
                final int body = at + headerSize;
                if (body + 32 > length) {
                    break;
                }
                final boolean version1 = head[body] == 1;
                final long timescale = uint32(head, body + (version1 ? 20 : 12));
                final long duration = version1 ? (uint32(head, body + 24) << 32) | uint32(head, body + 28) : uint32(head, body + 16);
                if (timescale == 0) {
                    throw new ParserException("Bad mvhd box");
                }
                // Only the duration in mvhd is read here, while ExoPlayer's Mp4Extractor also
                // parses the trak boxes into sample tables. The library can also read a moov
                // placed after the media data; here that case ends in a ParserException once the
                // head is complete.
                durationMs = duration * 1000 / timescale;
                return true;
            } else {
                pos += size;
            }
        }
        if (!complete) {
            return false;
        }
        throw new ParserException("No moov/mvhd box in the first " + length + " bytes");
    }

    @Override
    public long bytesToMs(final long bytes, final long streamLength) {

        return streamLength > 0 ? bytes * durationMs / streamLength : -1;
    }

    private static long uint32(final byte[] data, final int at) {

        return (data[at] & 0xffL) << 24 | (data[at + 1] & 0xffL) << 16 | (data[at + 2] & 0xffL) << 8 | (data[at + 3] & 0xffL);
    }

    private static String type(final byte[] data, final int at) {

        return new String(data, at, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
