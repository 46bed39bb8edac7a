package de.melratix.androidapp.playerservice.impl;

import com.google.android.exoplayer.TrackRenderer;

/**
 * Receives an array with exactly one element, the audio renderer.
 */
public interface RendererBuilderCallback {

    /**
     * Invoked with the renderers built by {@link ExtractorRendererBuilder}.
     *
     * @param renderers the built renderers
     */
    void onRenderers(TrackRenderer[] renderers);

}
