/*
 * Event type with no fields; receiving an instance is the whole message.
 */
package de.melratix.androidapp.playerservice.events;

public class DisableChromeCastEvent {
}
