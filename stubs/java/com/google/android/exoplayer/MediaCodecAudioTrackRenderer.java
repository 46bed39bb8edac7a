/*
 * Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer, written from the app's calls
 * (ExtractorRendererBuilder): the audio renderer over one sample source. Nothing is decoded or
 * sent to an AudioTrack, so its DRM manager, event handler and listener are never used (see
 * ExoPlayer).
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);
    }

    public MediaCodecAudioTrackRenderer(final ExtractorSampleSource source, final Object drmSessionManager,
                                        final boolean playClearSamplesWithoutKeys, final Handler eventHandler,
                                        final EventListener eventListener) {

        super(source);
    }
}
