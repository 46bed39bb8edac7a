/*
 * Stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer, written from the app's calls: the decoder
 * events a MediaCodec renderer reports (see ExoPlayer; no decoder is run here).
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {

        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }

    MediaCodecTrackRenderer(final ExtractorSampleSource source) {

        super(source);
    }
}
