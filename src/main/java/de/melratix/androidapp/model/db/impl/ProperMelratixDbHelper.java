/*
 * Serves as the package's MelratixDbHelper by forwarding each call to an AndroidMelratixDbHelper
 * held in one field. Every accessor first reads the current database name outside the lock. Under
 * the lock it then replaces the delegate if the name differs and forwards the call. shutdown
 * closes and drops the delegate, so the next access opens a fresh one. A provider that throws
 * IllegalStateException yields a null name, which is passed on as the name of the helper to open.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dependencies.Dependencies;

import javax.inject.Provider;

/**
 * Opens an AndroidMelratixDbHelper lazily for the current database name and reopens it whenever the
 * provided name changes.
 */
public class ProperMelratixDbHelper implements MelratixDbHelper, Dependencies.Component {

    private final Context context;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final Provider<String> databaseName;
    /**
     * Null before the first access and after shutdown; it is only read or replaced while holding
     * this object's lock.
     */
    private AndroidMelratixDbHelper melratixDbHelper;

    public ProperMelratixDbHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory, Provider<String>
            databaseName) {
        this.context = context;
        this.cursorFactory = cursorFactory;
        this.databaseName = databaseName;
    }

    /**
     * Nothing to do here because the delegate is created lazily on first access.
     */
    @Override
    public void initialize(Dependencies dependencies) {
    }

    @Override
    public synchronized void shutdown(Dependencies dependencies) {
        if (melratixDbHelper != null) {
            melratixDbHelper.close();
            melratixDbHelper = null;
        }
    }

    /**
     * Synchronized so the check-and-replace of melratixDbHelper cannot interleave between threads.
     * The name is read before taking the lock: the provider locks the dependency container, which
     * holds its own lock while calling shutdown.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        String name = getDatabaseNameSafely();
        synchronized (this) {
            updateAndroidMelratixDbHelper(name);
            return melratixDbHelper.getWritableDatabase();
        }
    }

    private void updateAndroidMelratixDbHelper(String name) {
        // Example: the delegate was opened for "a" and the provider now returns "b", so the "a"
        // helper is closed and a new one for "b" is created below.
        if (melratixDbHelper != null && databaseNameHasChanged(name)) {
            melratixDbHelper.close();
            melratixDbHelper = null;
        }

        if (melratixDbHelper == null) {
            melratixDbHelper =
                    new AndroidMelratixDbHelper(context, name, cursorFactory);
        }
    }

    private String getDatabaseNameSafely() {
        String name = null;
        try {
            // Only IllegalStateException is absorbed; any other exception from the provider
            // propagates to the caller.
            name = databaseName.get();
        } catch (IllegalStateException e) {
            // no database name available, null is used instead
        }
        return name;
    }

    /**
     * Null-safe comparison: both names null counts as unchanged, while exactly one null counts as
     * changed.
     */
    private boolean databaseNameHasChanged(String newDatabaseName) {
        boolean changed = true;
        if (newDatabaseName == null) {
            if (melratixDbHelper.databaseName == null) {
                changed = false;
            }
        } else if (newDatabaseName.equals(melratixDbHelper.databaseName)) {
            changed = false;
        }
        return changed;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        String name = getDatabaseNameSafely();
        synchronized (this) {
            updateAndroidMelratixDbHelper(name);
            return melratixDbHelper.getReadableDatabase();
        }
    }

    @Override
    public boolean takeUpgradePerformed() {
        String name = getDatabaseNameSafely();
        synchronized (this) {
            updateAndroidMelratixDbHelper(name);
            // The flag is taken from the delegate for the current name, so a name change just
            // before this call queries the newly opened helper.
            return melratixDbHelper.takeUpgradePerformed();
        }
    }
}
