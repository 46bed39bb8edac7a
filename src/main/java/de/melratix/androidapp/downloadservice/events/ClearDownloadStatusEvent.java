/*
 * Marker event with no fields; subscribers react to its type alone.
 */
package de.melratix.androidapp.downloadservice.events;

public class ClearDownloadStatusEvent {
}
