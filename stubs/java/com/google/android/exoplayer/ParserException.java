/*
 * Stand-in for ExoPlayer 1.x's ParserException, written from the app's calls: the stream is not
 * in the format its extractor reads (see ExoPlayer).
 */
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {

    public ParserException(final String message) {

        super(message);
    }
}
