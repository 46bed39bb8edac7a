/*
 * Builds a one-element ExoPlayer renderer array for a single URI. A DefaultUriDataSource feeds an
 * ExtractorSampleSource that uses the given extractor, and that source feeds a
 * MediaCodecAudioTrackRenderer. The renderer reports events to the player on its main handler. The
 * array is handed to the callback synchronously, on the calling thread.
 */
package de.melratix.androidapp.playerservice.impl;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class ExtractorRendererBuilder {

    private Context context;
    private Uri uri;

    public ExtractorRendererBuilder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public void buildRenderers(MelratixExoPlayer player, RendererBuilderCallback callback, String userAgent,
                               Extractor extractor) {
        // Build the audio renderer.
        DataSource dataSource = new DefaultUriDataSource(this.context, userAgent);
        // The 1 matches the single renderer built below, and the buffer size works out to 256 * 40
        // * 1024 = 10,485,760 bytes (10 MiB).
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, extractor,
                1, 256 * 40 * 1024);

        // No DRM session manager is given, and true lets clear samples play without keys; renderer
        // events go to the player on its main handler.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                null, true, player.getMainHandler(), player);

        // Invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[1];
        renderers[0] = audioRenderer;

        callback.onRenderers(renderers);
    }

}
