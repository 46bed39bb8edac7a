/*
 * Maps a partner key to the resources that brand the app for it: a feedback email string, a logo
 * drawable and the layout id where that logo goes. The constructor is private and instances are
 * built only in the static table, so callers obtain them through getBranding.
 */
package de.melratix.androidapp.util;

import com.google.common.collect.ImmutableMap;
import com.solo.v2.android.R;

public final class Branding {
    /**
     * An image or layout id of 0 means the partner has no brand image.
     */
    private final static ImmutableMap<String, Branding> BRANDING_MAP = ImmutableMap.of(
            "melratix", new Branding(R.string.default_feedback_email, 0, 0),
            "exact_mobile", new Branding(R.string.africa_feedback_email, 0, 0),
            "mtn", new Branding(R.string.africa_feedback_email, R.drawable.mtn_logo, R.id.mtn_brand_image1)
    );

    private final int feedbackEmailResourceId;
    private final int brandingImageResourceId;
    private final int brandImageLayoutId;

    private Branding(final int feedbackEmailResourceId, final int brandingImageResourceId,
                     final int brandImageLayoutId) {
        this.feedbackEmailResourceId = feedbackEmailResourceId;
        this.brandingImageResourceId = brandingImageResourceId;
        this.brandImageLayoutId = brandImageLayoutId;
    }

    public int getFeedbackEmailResourceId() { return this.feedbackEmailResourceId; }

    public int getBrandingImageResourceId() { return this.brandingImageResourceId; }

    public static Branding getBranding(final String partner) {
        // An unknown or null partner falls back to the "melratix" entry, so this never returns null.
        return BRANDING_MAP.containsKey(partner)
                ? BRANDING_MAP.get(partner)
                : BRANDING_MAP.get("melratix");
    }
}
