/*
 * Exposes online and mobile-data queries plus the two shared events that are posted when the
 * online state changes.
 */
package online;

import events.Event;

public interface Connectivity {
    public static Event ONLINE = new Event("ONLINE");
    public static Event OFFLINE = new Event("OFFLINE");

    public boolean isOnline();

    public boolean isUsingMobileData();
}
