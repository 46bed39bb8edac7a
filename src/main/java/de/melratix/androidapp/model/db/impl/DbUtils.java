package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import util.IO;

/**
 * Shared database helpers of the Db classes.
 */
final class DbUtils {

    private DbUtils() {
    }

    /**
     * Unlike SQLiteDatabase.insert, this lets a failed insert throw: with CONFLICT_FAIL an
     * existing row raises SQLiteConstraintException, which callers catch to update instead.
     */
    static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    /**
     * Returns the number of rows deleted.
     */
    static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * A null cursor is ignored.
     */
    static void closeQuietly(Cursor cursor) {
        IO.closeQuietly(cursor);
    }
}
