/*
 * Checked exception, separate from MyMusicException, built with no detail, a cause or message.
 */
package de.melratix.androidapp.model.exceptions;

public class TokenException extends Exception {

    public TokenException() {
    }

    public TokenException(Throwable e) {
        super(e);
    }

    public TokenException(String s) {
        super(s);
    }
}
