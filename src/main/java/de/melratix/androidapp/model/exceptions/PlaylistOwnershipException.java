/*
 * MyMusicException subtype that carries no message or cause.
 */
package de.melratix.androidapp.model.exceptions;

public class PlaylistOwnershipException extends MyMusicException {
}
