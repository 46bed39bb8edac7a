/*
 * Gives the database classes their readable and writable SQLite handles, plus an upgrade-performed
 * flag.
 */
package de.melratix.androidapp.model.db.impl;

import android.database.sqlite.SQLiteDatabase;

public interface MelratixDbHelper {

    SQLiteDatabase getWritableDatabase();

    SQLiteDatabase getReadableDatabase();

    boolean takeUpgradePerformed();
}
