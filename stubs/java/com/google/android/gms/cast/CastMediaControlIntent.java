/*
 * Stand-in for CastMediaControlIntent of Google Play services cast, which no served package
 * provides: names the media route category of a cast receiver application.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "media-receiver";

    /** The stand-in MediaRouter's cast route answers to every category with this start. */
    static final String CATEGORY_CAST = "cast";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
