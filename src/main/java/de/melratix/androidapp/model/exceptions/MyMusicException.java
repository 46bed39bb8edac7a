/*
 * Checked base exception built with no detail, a message or a cause.
 */
package de.melratix.androidapp.model.exceptions;

public class MyMusicException extends Exception {
    public MyMusicException() {
    }

    public MyMusicException(String detailMessage) {
        super(detailMessage);
    }

    public MyMusicException(Throwable throwable) {
        super(throwable);
    }
}
