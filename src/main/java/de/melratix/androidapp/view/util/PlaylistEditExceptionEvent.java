/*
 * Wraps an exception from a failed playlist edit for bus posting.
 */
package de.melratix.androidapp.view.util;

public class PlaylistEditExceptionEvent {
	public final Exception e;

	public PlaylistEditExceptionEvent(Exception e) {
		this.e = e;
	}
}
