/*
 * Marker event with no fields; posting it carries no payload beyond its type.
 */
package de.melratix.androidapp.downloadservice.events;

public class DownloadQueueEditedEvent {
}
