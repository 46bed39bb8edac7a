package de.melratix.androidapp.model;

/**
 * Marker event with no fields; its type alone is the signal.
 */
public class ImportFinishedEvent {
}
