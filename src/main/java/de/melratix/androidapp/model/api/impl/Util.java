/*
 * Holds LONG_AGO, a DateTime one millisecond after the Unix epoch; the class cannot be
 * instantiated.
 */
package de.melratix.androidapp.model.api.impl;

import org.joda.time.DateTime;

public final class Util {
	public static final DateTime LONG_AGO = new DateTime(1L);
	
	private Util() {
	}
}
