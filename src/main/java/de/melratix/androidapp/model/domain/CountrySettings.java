/*
 * Immutable per-country settings: whether Facebook is enabled, its read and write permission
 * lists, and the guest user name.
 */
package de.melratix.androidapp.model.domain;

import com.google.common.collect.ImmutableList;

import util.ObjectBase;

public class CountrySettings extends ObjectBase {

    /**
     * Fallback values: Facebook off, no read or write permissions, and a fixed guest user name.
     */
    public static final CountrySettings DEFAULTS = new CountrySettings(false, ImmutableList.<String>of(), ImmutableList.<String>of(), "melratix_guest");

    public final boolean facebookEnabled;

    public final ImmutableList<String> fbReadPermissions;

    public final ImmutableList<String> fbWritePermissions;

    public final String userNameGuest;

    public CountrySettings(boolean fbEnabled, ImmutableList<String> fbPermissions, ImmutableList<String> fbWritePermissions, String userNameGuest) {
        facebookEnabled = fbEnabled;
        // The fbPermissions argument fills the read permission list.
        fbReadPermissions = fbPermissions;
        this.fbWritePermissions = fbWritePermissions;
        this.userNameGuest = userNameGuest;
    }
}
