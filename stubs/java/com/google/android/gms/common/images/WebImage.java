/*
 * Stand-in for WebImage of Google Play services, which no served package provides: the address of
 * an image that a cast receiver may show with the media.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return String.valueOf(url);
    }
}
