/*
 * Records per track a play count and last-play time in TrackUsage. storeTrackUsage replaces a
 * track's row, getTrackUsage reads one row by track id, and getTrackUsages reads many ids sorted
 * least played first.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.db.TrackUsageDb;

import domain.models.Track;
import domain.models.TrackUsage;
import domain.util.Entities;

import javax.inject.Inject;

public class DefaultTrackUsageDb implements TrackUsageDb {
    @Inject MelratixDbHelper dbHelper;

    @Override
    public void storeTrackUsage(final TrackUsage track) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("track_id", track.getTrackId());
        values.put("play_count", track.getPlayCount());
        values.put("last_play", track.getLastPlayed());
        // Calls SQLiteDatabase directly rather than DbUtils; Android's insertWithOnConflict
        // reports a failure by returning -1 instead of throwing, and that value is not checked
        // here.
        db.insertWithOnConflict("TrackUsage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public TrackUsage getTrackUsage(final Track track) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // A null projection selects all columns, so reading indexes 0, 1 and 2 depends on the
            // table's column order being track_id, play_count, last_play.
            cursor = db.query("TrackUsage", null, "TrackUsage.track_id = ?", new String[] { "" + track.getId() }, null, null, null, null);
            if (cursor.moveToFirst()) {
                return new TrackUsage(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2));
            } else {
                // Returns null when the track has no usage row yet.
                return null;
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }

    @Override
    public ImmutableList<TrackUsage> getTrackUsages(final ImmutableList<Long> trackIds) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        String ids = Entities.COMMA_JOINER.join(trackIds);
        ImmutableList.Builder<TrackUsage> builder = ImmutableList.builder();
        Cursor cursor = null;
        try {
            // Sorts by play_count ascending and breaks ties by the older last_play first, so the
            // least used tracks come first.
            cursor = db.query("TrackUsage", new String[] {"TrackUsage.track_id", "TrackUsage.play_count", "TrackUsage.last_play"}, "TrackUsage.track_id IN (" + ids + ")", null, null, null, "TrackUsage.play_count ASC, TrackUsage.last_play ASC", null);
            // The cursor starts before the first row, so moveToNext visits every row and adds
            // nothing when the result is empty.
            while (cursor.moveToNext()) {
                builder.add(new TrackUsage(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2)));
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return builder.build();
    }
}
