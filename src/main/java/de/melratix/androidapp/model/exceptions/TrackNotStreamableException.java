/*
 * TokenException subtype holding its reason in a field, not the message.
 */
package de.melratix.androidapp.model.exceptions;

public class TrackNotStreamableException extends TokenException {
    private final String reason;

    public TrackNotStreamableException(String reason) {
        this.reason = reason;
    }
}
