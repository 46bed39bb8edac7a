/*
 * Stand-in for Picasso's RequestCreator, written from the app's calls (images.PicassoLoadTargets):
 * one image request, with an optional placeholder, started by into(Target).
 */
package com.squareup.picasso;

import android.net.Uri;

public class RequestCreator {

    private final Picasso picasso;
    private final Uri uri;
    private int placeholderResId;

    RequestCreator(final Picasso picasso, final Uri uri) {

        this.picasso = picasso;
        this.uri = uri;
    }

    /** 0 means no placeholder. */
    public RequestCreator placeholder(final int placeholderResId) {

        this.placeholderResId = placeholderResId;
        return this;
    }

    /** Call on the main thread. The target gets its answer there, synchronously on a memory hit. */
    public void into(final Target target) {

        picasso.enqueue(target, uri, placeholderResId);
    }
}
