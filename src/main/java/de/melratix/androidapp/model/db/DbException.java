/*
 * Checked exception the DB interfaces declare, built from a message, a cause, or nothing.
 */
package de.melratix.androidapp.model.db;

public class DbException extends Exception {

    public DbException(String msg) {
        super(msg);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }

    public DbException() {
        super();
    }

}
