/*
 * Stores users in the "Users" table keyed by their user hash and reads them back into a User
 * through a UserBuilder. createUser acts as an upsert. It asks getUserId for an existing row with
 * the same hash, inserts when none is found and updates that row otherwise. getUser returns null
 * when no row has the given hash.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.melratix.androidapp.model.builder.UserBuilder;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.UserDb;
import de.melratix.androidapp.model.domain.User;

import domain.exceptions.BuilderException;
import domain.util.Entities;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class DefaultUserDb implements UserDb {

    @Inject
    MelratixDbHelper dbHelper;

    @Override
    public void createUser(User user) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("user_hash", user.getUserHash());
        cv.put("token", user.getToken());
        // Cache servers are stored as one comma-joined string; getUser passes that string
        // unchanged to addCacheServers.
        cv.put("cache_servers", Entities.COMMA_JOINER.join(user.getCacheServers()));
        cv.put("device_session", user.getDeviceSession());
        cv.put("username", user.getUsername());
        cv.put("email", user.getEmail());
        cv.put("partner", user.getPartner());
        // The expiry is stored as epoch milliseconds and rebuilt into a DateTime in getUser.
        cv.put("valid_until", user.getValidUntil().getMillis());
        cv.put("subscription_type", user.getSubscriptionType());
        cv.put("subscription_name", user.getSubscriptionName());

        long userId;
        // getUserId signals "no such user" by throwing, so the exception is mapped to -1 to pick
        // the insert branch.
        try {
            userId = getUserId(user);
        } catch (DbException e) {
            userId = -1L;
        }

        if (userId == -1) {
            // With CONFLICT_REPLACE, a constraint conflict replaces the conflicting row instead of
            // failing the insert.
            DbUtils.insertWithOnConflict(db, "Users", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // Updating by user_id keeps the existing row and its id.
            db.update("Users", cv, "Users.user_id=?", new String[]{String.valueOf(userId)});
        }
    }

    @Override
    public long getUserId(User user) throws DbException {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor row = null;
        try {
            row = db.query("Users", new String[]{"Users.user_id"},
                    "Users.user_hash=?",
                    new String[]{user.getUserHash()}, null, null, null);
            // No matching row means an exception, not -1; if several rows share the hash, only the
            // first one's id is returned.
            if (!row.moveToFirst()) {
                throw new DbException("Could not find user: " + user);
            }

            return row.getLong(0);
        } finally {
            DbUtils.closeQuietly(row);
        }
    }

    @Override
    public User getUser(String userHash) throws DbException {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s " +
                        "WHERE %s = ? LIMIT 1",
                "Users.token", "Users.cache_servers",
                "Users.device_session", "Users.username",
                "Users.email", "Users.valid_until",
                "Users.partner", "Users.subscription_type",
                "Users.subscription_name", "Users",
                "Users.user_hash");

        Cursor row = null;
        try {
            // The hash is bound as a parameter for the single ? in the WHERE clause.
            row = db.rawQuery(sql, new String[]{String.valueOf(userHash)});

            if (!row.moveToFirst()) {
                return null;
            }

            final UserBuilder user = new UserBuilder();
            // Indexes follow the SELECT order; partner is column 6 even though it is set after
            // userHash, which comes from the argument and not from a column.
            user.token(row.getString(0));
            user.addCacheServers(row.getString(1));
            user.deviceSession(row.getString(2));
            user.username(row.getString(3));
            user.email(row.getString(4));
            user.validUntil(new DateTime(row.getLong(5)));
            user.userHash(userHash);
            user.partner(row.getString(6));
            user.subscriptionType(row.getString(7));
            user.subscriptionName(row.getString(8));

            try {
                // A builder failure is rethrown as DbException; the finally block still closes the
                // cursor.
                return user.build();
            } catch (BuilderException e) {
                throw new DbException(e);
            }
        } finally {
            DbUtils.closeQuietly(row);
        }
    }
}
