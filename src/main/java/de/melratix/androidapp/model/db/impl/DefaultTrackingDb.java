/*
 * Records track plays in the "Tracking" table through the injected dbHelper. It also reads every
 * play back and deletes a chosen batch of them. savePlay inserts one row and returns a
 * TrackPlaying whose id is that row's rowid. getAllPlays returns the same rowids, so plays read
 * here can be handed to removePlays to delete exactly those rows.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TrackingDb;
import de.melratix.androidapp.model.domain.TrackPlaying;

import domain.models.Track;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class DefaultTrackingDb implements TrackingDb {

    @Inject
    MelratixDbHelper dbHelper;

    @Override
    public TrackPlaying savePlay(Track track, int timePlayed, boolean shouldChart, int type, int quality, int state) throws DbException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("track_id", track.getId());
        cv.put("duration", timePlayed);
        // The boolean is stored as an integer column, which is why getAllPlays reads it back with
        // getInt and compares it to 0.
        cv.put("should_chart", shouldChart);
        cv.put("type", type);
        cv.put("quality", quality);
        cv.put("state", state);

        // insert returns the new rowid, or -1 on failure; the rowid becomes the TrackPlaying id
        // later used by removePlays.
        long id = db.insert("Tracking", null, cv);
        if (id == -1) {
            throw new DbException("Could not save playing.");
        }

        return new TrackPlaying(id, track.getId(), timePlayed, shouldChart, type, quality, state);
    }

    @Override
    public List<TrackPlaying> getAllPlays() throws DbException {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String sql = String.format("SELECT rowid, %s, %s, %s, %s, %s, %s FROM %s",
                "Tracking.track_id", "Tracking.duration",
                "Tracking.should_chart", "Tracking.type", "Tracking.quality",
                "Tracking.state", "Tracking");

        Cursor r = null;
        final List<TrackPlaying> plays;
        try {
            r = db.rawQuery(sql, null);
            // The list is presized from the cursor's row count; an empty table yields an empty
            // list, not null.
            plays = new ArrayList<TrackPlaying>(r.getCount());

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            r.moveToFirst();
            while (!r.isAfterLast()) {
                // Indexes follow the SELECT order: 0 is rowid, 1 track_id, 2 duration, 3
                // should_chart, 4 type, 5 quality, 6 state.
                plays.add(new TrackPlaying(r.getLong(0), r.getLong(1), r.getInt(2),
                        r.getInt(3) != 0, r.getInt(4), r.getInt(5),
                        r.getInt(6)));
                r.moveToNext();
            }
        } finally {
            DbUtils.closeQuietly(r);
        }

        return plays;
    }

    @Override
    public void removePlays(List<TrackPlaying> plays) throws DbException {
        // Besides skipping a useless delete, this guard keeps setLength below from being called
        // with -1.
        if (plays.isEmpty()) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        StringBuilder playIds = new StringBuilder();
        for (TrackPlaying p : plays) {
            playIds.append(p.getId());
            playIds.append(',');
        }

        // drop the trailing comma
        playIds.setLength(playIds.length() - 1);

        // For plays with ids 4 and 7 the where clause becomes "rowid IN (4,7)".
        DbUtils.delete(db, "Tracking",
                String.format("rowid IN (%s)", playIds.toString()), null);
    }
}
