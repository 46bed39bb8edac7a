/*
 * Supplies the current time in the default time zone on each call.
 */
package de.melratix.androidapp.util;

import domain.util.TimeProvider;

import org.joda.time.DateTime;

public final class DefaultTimeProvider implements TimeProvider {
    @Override
    public DateTime getTime() {
        return DateTime.now();
    }
}
