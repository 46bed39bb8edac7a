/*
 * Stand-in for ExoPlayer 1.x's TrackRenderer, written from the app's calls: what ExoPlayer.prepare
 * takes; here it carries the sample source the player reads (see ExoPlayer).
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class TrackRenderer {

    final ExtractorSampleSource source;

    TrackRenderer(final ExtractorSampleSource source) {

        this.source = source;
    }
}
