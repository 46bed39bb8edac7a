/*
 * Caches a per-track token in TrackTokens, keyed by track_id. A row is either playable, holding a
 * token, an expiration and a cdnclip value, or non-playable, holding a reason text. The two kinds
 * are told apart by whether not_playable_because is null or empty. Reads rebuild the matching
 * TrackToken through its factory methods, stores replace rows, and removal deletes rows by a list
 * of ids.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Longs;

import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TrackTokenDb;

import domain.models.TrackToken;
import domain.util.Entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class DefaultTrackTokenDb implements TrackTokenDb {
    @Inject MelratixDbHelper dbHelper;

    @Override
    public TrackToken getToken(long trackId) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // trackId is a long formatted with %d, so the clause is plain digits, e.g. WHERE
            // track_id=7.
            String query = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE track_id=%d", "TrackTokens.track_id", "TrackTokens.token", "TrackTokens.expiration", "TrackTokens.not_playable_because", "TrackTokens.cdnclip", "TrackTokens", trackId);
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // A null or empty reason means the token is playable; any text makes it
                // non-playable.
                if (Strings.isNullOrEmpty(cursor.getString(3))) {
                    // Expiration is stored as epoch milliseconds (written with getMillis) and
                    // rebuilt with new DateTime(long).
                    return TrackToken.createPlayableToken(cursor.getLong(0), cursor.getString(1), new DateTime(cursor.getLong(2)), cursor.getString(4));
                } else {
                    return TrackToken.createNonPlayableToken(cursor.getLong(0), cursor.getString(3), new DateTime(cursor.getLong(2)));
                }

            } else {
                // Returns null when no token is cached for the track.
                return null;
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }

    @Override
    public List<TrackToken> getTokens(long... trackIds) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The ids are joined into the IN list; ids with no row are simply missing from the result,
        // and the rows come back in the order the cursor returns them.
        String ids = Entities.COMMA_JOINER.join(Longs.asList(trackIds));
        Cursor cursor = null;
        try {
            String query = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE track_id IN (%s)", "TrackTokens.track_id", "TrackTokens.token", "TrackTokens.expiration", "TrackTokens.not_playable_because", "TrackTokens.cdnclip", "TrackTokens", ids);
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                List<TrackToken> tokens = new ArrayList<>(cursor.getCount());
                do {
                    if (Strings.isNullOrEmpty(cursor.getString(3))) {
                        tokens.add(TrackToken.createPlayableToken(cursor.getLong(0), cursor.getString(1), new DateTime(cursor.getLong(2)), cursor.getString(4)));
                    } else {
                        tokens.add(TrackToken.createNonPlayableToken(cursor.getLong(0), cursor.getString(3), new DateTime(cursor.getLong(2))));
                    }
                } while (cursor.moveToNext());

                return tokens;
            } else {
                // The empty case returns an immutable list, while the other case returns a mutable
                // ArrayList.
                return Collections.emptyList();
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
    }

    @Override
    public void storeTokens(Collection<TrackToken> tokens) throws DbException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // No transaction is used, so if an insert fails partway, the tokens already written stay
        // stored.
        for (TrackToken token : tokens) {
            ContentValues values = new ContentValues();
            values.put("track_id", token.getTrackId());
            values.put("token", token.getToken());
            values.put("expiration", token.getExpiration().getMillis());
            values.put("not_playable_because", token.getNotPlayableBecause());
            values.put("cdnclip", token.getCdnClip());

            // CONFLICT_REPLACE replaces any conflicting existing row with the new token.
            DbUtils.insertWithOnConflict(db, "TrackTokens", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    public void removeTokens(Collection<TrackToken> tokens) throws DbException {
        // Iterables.transform is a lazy view, so the ids are computed while the joiner walks it.
        Iterable<Long> trackIds = Iterables.transform(tokens, new TrackIdFunction());
        String ids = Entities.COMMA_JOINER.join(trackIds);

        DbUtils.delete(dbHelper.getWritableDatabase(), "TrackTokens", String.format("track_id IN (%s)", ids), null);
    }

    private class TrackIdFunction implements Function<TrackToken, Long> {
        @Override
        public Long apply(TrackToken input) {
            // A null token maps to a null id.
            return input == null ? null : input.getTrackId();
        }
    }

}
