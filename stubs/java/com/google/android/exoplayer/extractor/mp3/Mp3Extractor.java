/*
 * Stand-in for ExoPlayer 1.x's extractor.mp3.Mp3Extractor, written from the app's calls: finds
 * the first MPEG audio Layer III frame, after an ID3v2 tag if there is one, checks that the next
 * frame follows it, and times the stream by that frame's bit rate (see ExoPlayer).
 */
package com.google.android.exoplayer.extractor.mp3;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.extractor.Extractor;

public final class Mp3Extractor implements Extractor {

    private static final int[] KBPS_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] KBPS_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

    private long dataOffset;
    private int bitsPerSecond;

    @Override
    public boolean readHeader(final byte[] head, final int length, final boolean complete) throws ParserException {

        int start = 0;
        if (length >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        }
        for (int i = start; i + 4 <= length; i++) {
            final int frameLength = frameLength(head, i);
            if (frameLength == 0) {
                continue;
            }
            final int next = i + frameLength;
            if (next + 4 > length && !complete) {
                return false;
            }
            if (next + 4 > length || frameLength(head, next) > 0) {
                dataOffset = i;
                bitsPerSecond = kbps(head, i) * 1000;
                return true;
            }
        }
        if (!complete) {
            return false;
        }
        throw new ParserException("No MPEG audio frame in the first " + length + " bytes");
    }

    @Override
    public long bytesToMs(final long bytes, final long streamLength) {

        return Math.max(0, bytes - dataOffset) * 8000 / bitsPerSecond;
    }

    /** The length of the Layer III frame whose header starts at i, or 0 when none starts there. */
    private static int frameLength(final byte[] head, final int i) {

        final int b1 = head[i + 1] & 0xff;
        final int b2 = head[i + 2] & 0xff;
        final int version = (b1 >> 3) & 3;
        final int rateIndex = (b2 >> 2) & 3;
        if ((head[i] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
                || rateIndex == 3 || kbps(head, i) == 0) {
            return 0;
        }
        // version 3 is MPEG 1, 2 is MPEG 2 (half the sample rate), 0 is MPEG 2.5 (a quarter).
        final int sampleRate = SAMPLE_RATES_MPEG1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        return (version == 3 ? 144000 : 72000) * kbps(head, i) / sampleRate + ((b2 >> 1) & 1);
    }

    private static int kbps(final byte[] head, final int i) {

        final int index = (head[i + 2] & 0xff) >> 4;
        if (index == 15) {
            return 0;
        }
        return (((head[i + 1] >> 3) & 3) == 3 ? KBPS_MPEG1 : KBPS_MPEG2)[index];
    }
}
