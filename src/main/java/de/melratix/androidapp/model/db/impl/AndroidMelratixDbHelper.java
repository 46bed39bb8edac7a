/*
 * Manages the app's SQLite schema through Android's SQLiteOpenHelper. onCreate builds every table
 * for a new install, while onUpgrade brings an older database forward one step per recursive call
 * until no step matches. onUpgrade records in a flag that it ran, and takeUpgradePerformed reports
 * that flag once and then clears it, so callers can tell whether opening the database migrated it.
 */
package de.melratix.androidapp.model.db.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AndroidMelratixDbHelper extends SQLiteOpenHelper implements MelratixDbHelper {

    /**
     * The name handed to SQLiteOpenHelper, kept here so callers can read it back.
     */
    public final String databaseName;

    /**
     * Set by onUpgrade and cleared by takeUpgradePerformed. A fresh install goes through onCreate
     * only, so it leaves this false.
     */
    private boolean upgradePerformed = false;

    public AndroidMelratixDbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory) {
        // Schema version 59 is what SQLiteOpenHelper compares with the version stored in the file:
        // with no stored version it calls onCreate, and with a lower one it calls onUpgrade. The
        // upgrade chain below also ends at 59, so raising this number needs a matching new branch
        // there.
        super(context, databaseName, cursorFactory, 59);
        this.databaseName = databaseName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the latest schema in one go, so a new install never runs the upgrade chain. A
        // table or column added here also needs an upgrade branch for existing databases, as the
        // Teasers and TrackUsage tables have.
        db.execSQL("CREATE TABLE Albums (album_id INTEGER, title TEXT, artist INTEGER, tracks_count UNSIGNED INTEGER, disc_count UNSIGNED INTEGER DEFAULT 1, year UNSIGNED INTEGER, PRIMARY KEY(album_id), FOREIGN KEY(artist) REFERENCES artist(artist_id))");
        db.execSQL("CREATE TABLE Artists (artist_id INTEGER, name TEXT, album_count INTEGER DEFAULT 0, PRIMARY KEY(artist_id))");
        db.execSQL("CREATE TABLE TrackTokens (track_id INTEGER, token TEXT, expiration INTEGER, not_playable_because TEXT, cdnclip TEXT, PRIMARY KEY(track_id))");
        db.execSQL("CREATE TABLE Playlists (playlist_id INTEGER, title TEXT, tracks_count UNSIGNED INTEGER, length UNSIGNED_INTEGER, dirty INTEGER DEFAULT 0, PRIMARY KEY(playlist_id))");
        db.execSQL("CREATE TABLE Tracks (track_id INTEGER, title TEXT, length INTEGER, album_position INTEGER DEFAULT -1, album_disc INTEGER DEFAULT 1, album INTEGER, artist INTEGER, version TEXT, quality TEXT DEFAULT 'low', PRIMARY KEY(track_id), FOREIGN KEY(artist) REFERENCES artist(artist_id), FOREIGN KEY(album) REFERENCES album(album_id))");
        db.execSQL("CREATE TABLE PlaylistTracks (track_id INTEGER, playlist_id INTEGER, position INTEGER, UNIQUE(track_id, playlist_id, position))");
        db.execSQL("CREATE TABLE Tracking (track_id INTEGER, duration INTEGER, should_chart INTEGER, quality TEXT, state TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE Users (user_id INTEGER, username TEXT, email TEXT, valid_until INTEGER DEFAULT 0, user_hash TEXT UNIQUE, token TEXT, cache_servers TEXT, device_session TEXT, partner TEXT, subscription_type TEXT, subscription_name TEXT, PRIMARY KEY(user_id))");
        db.execSQL("CREATE TABLE UserPlaylists (user INTEGER, playlist INTEGER, position INTEGER DEFAULT 0, state INTEGER, FOREIGN KEY(user) REFERENCES Users(user_id), FOREIGN KEY(playlist) REFERENCES Playlists(playlist_id), UNIQUE(user, playlist))");
        db.execSQL("CREATE TABLE Tags (tag_id INTEGER, name TEXT UNIQUE, PRIMARY KEY(tag_id))");
        db.execSQL("CREATE TABLE TaggedEntities (tag INTEGER, entity_type INTEGER, entity INTEGER, position UNSIGNED INTEGER, FOREIGN KEY(tag) REFERENCES Tags(tag_id))");
        db.execSQL("CREATE TABLE GENRES (tag INTEGER, description TEXT, locale TEXT, position UNSIGNED INTEGER, artist_id UNSIGNED INTEGER, FOREIGN KEY(tag) REFERENCES Tags(tag_id))");
        db.execSQL("CREATE TABLE RecentSearches (query TEXT, searched_at INTEGER, UNIQUE(query))");
        db.execSQL("CREATE TABLE SearchTerms (term_id INTEGER, term TEXT, UNIQUE(term), PRIMARY KEY(term_id))");
        db.execSQL("CREATE TABLE SearchResults (term INTEGER, entity_type INTEGER, entity INTEGER, position UNSIGNED INTEGER, FOREIGN KEY(term) REFERENCES SearchTerms(term_id))");
        db.execSQL("CREATE TABLE SearchResultCounts (term INTEGER, entity_type INTEGER, more_results INTEGER, UNIQUE(term, entity_type), FOREIGN KEY(term) REFERENCES SearchTerms(term_id))");
        db.execSQL("CREATE TABLE Downloads (track INTEGER, status INTEGER, position INTEGER, container INTEGER, container_type INTEGER, last_failure_at INTEGER DEFAULT 0, failure_count INTEGER DEFAULT 0, quality TEXT DEFAULT 'n/a', PRIMARY KEY(track), FOREIGN KEY(track) REFERENCES Tracks(track_id))");
        db.execSQL("CREATE TABLE ContainerDownloads (container INTEGER, container_type INTEGER, container_status INTEGER, UNIQUE(container, container_type))");
        db.execSQL("CREATE TABLE Favorites (entity INTEGER, entity_type INTEGER, user INTEGER, dirty INTEGER DEFAULT 0, favorited INTEGER DEFAULT 1, FOREIGN KEY(user) REFERENCES Users(user_id), UNIQUE(entity, entity_type, user))");
        db.execSQL("CREATE TABLE Teasers (teaser_id INTEGER, entity_type INTEGER, entity INTEGER, position UNSIGNED INTEGER, small_url TEXT, big_url TEXT)");
        db.execSQL("CREATE TABLE HttpCache (request_hash INTEGER, etag TEXT, response TEXT, requested_at INTEGER DEFAULT 0, UNIQUE(request_hash))");
        db.execSQL("CREATE TABLE TrackUsage (track_id INTEGER, play_count INTEGER, last_play INTEGER, UNIQUE(track_id))");
    }

    @Override
    public boolean takeUpgradePerformed() {
        // Opening the database is what makes SQLiteOpenHelper run onCreate or onUpgrade if needed,
        // so the flag is read only after any migration has finished.
        getReadableDatabase();
        // Read-and-reset: only the first call after an upgrade returns true, and later calls
        // return false until another upgrade happens.
        boolean ret = upgradePerformed;
        upgradePerformed = false;
        return ret;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set on every recursive step, before any SQL runs.
        upgradePerformed = true;

        // Holds the version reached after this single step. If oldVersion matches no branch, for
        // example 59 itself, it stays equal to oldVersion and the chain stops.
        int dbVersion = oldVersion;
        if (oldVersion == 30) {
            String alter = String.format(
                    "ALTER TABLE %s ADD COLUMN dirty UNSIGNED INTEGER DEFAULT 0",
                    "Playlists");
            db.execSQL(alter);
            dbVersion = 31;
        } else if (oldVersion == 31) {
            db.execSQL("CREATE TABLE Favorites (entity INTEGER, entity_type INTEGER, user INTEGER, dirty INTEGER DEFAULT 0, favorited INTEGER DEFAULT 1, FOREIGN KEY(user) REFERENCES Users(user_id), UNIQUE(entity, entity_type, user))");
            String alter = String.format(
                    "ALTER TABLE %s ADD COLUMN album_count INTEGER DEFAULT 0",
                    "Artists");
            db.execSQL(alter);
            // Jumps straight to 34 because the Favorites table created above already has dirty and
            // favorited, and Artists now has album_count. Running the steps for 32 and 33 as well
            // would add those columns a second time.
            dbVersion = 34;
        } else if (oldVersion == 32) {
            String alter = String.format(
                    "ALTER TABLE %s ADD COLUMN album_count INTEGER DEFAULT 0",
                    "Artists");
            db.execSQL(alter);
            dbVersion = 33;
        } else if (oldVersion == 33) {
            String dirtyColumn = String.format(
                    "ALTER TABLE %s ADD COLUMN dirty INTEGER DEFAULT 0",
                    "Favorites");
            db.execSQL(dirtyColumn);
            String favoritedColumn = String.format(
                    "ALTER TABLE %s ADD COLUMN favorited INTEGER DEFAULT 1",
                    "Favorites");
            db.execSQL(favoritedColumn);
            dbVersion = 34;
        } else if (oldVersion == 34) {
            String lastFailureColumn = String.format(
                    "ALTER TABLE %s ADD COLUMN last_failure_at INTEGER DEFAULT 0",
                    "Downloads");
            db.execSQL(lastFailureColumn);
            String failureCountColumn = String.format(
                    "ALTER TABLE %s ADD COLUMN failure_count INTEGER DEFAULT 0",
                    "Downloads");
            db.execSQL(failureCountColumn);
            dbVersion = 35;
        } else if (oldVersion == 35) {
            db.execSQL("CREATE TABLE Teasers (teaser_id INTEGER, entity_type INTEGER, entity INTEGER, position UNSIGNED INTEGER, small_url TEXT, big_url TEXT)");
            dbVersion = 36;
        } else if (oldVersion == 36) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN version TEXT", "Tracks"));
            dbVersion = 37;
        } else if (oldVersion == 37) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN position INTEGER DEFAULT 0", "UserPlaylists"));
            // Versions 38 and 39 have no branch, so this step skips past them to 40.
            dbVersion = 40;
        } else if (oldVersion == 40) {
            db.execSQL("CREATE TABLE HttpCache (request_hash INTEGER, etag TEXT, response TEXT, requested_at INTEGER DEFAULT 0, UNIQUE(request_hash))");
            // Skips the step for 41 because this CREATE already includes requested_at, which that
            // step would add again.
            dbVersion = 42;
        } else if (oldVersion == 41) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN requested_at INTEGER DEFAULT 0", "HttpCache"));
            dbVersion = 42;
        } else if (oldVersion == 42) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN username TEXT", "Users"));
            dbVersion = 43;
        } else if (oldVersion == 43) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN email TEXT", "Users"));
            dbVersion = 44;
        } else if (oldVersion == 44) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN valid_until INTEGER DEFAULT 0", "Users"));
            dbVersion = 45;
        } else if (oldVersion == 45) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN disc_count UNSIGNED INTEGER DEFAULT 1", "Albums"));
            dbVersion = 46;
        } else if (oldVersion == 46) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN album_disc UNSIGNED INTEGER DEFAULT 1", "Tracks"));
            dbVersion = 47;
        } else if (oldVersion == 47) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN partner TEXT", "Users"));
            dbVersion = 48;
        } else if (oldVersion == 48) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN cdnclip TEXT", "TrackTokens"));
            dbVersion = 49;
        } else if (oldVersion == 49) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN subscription_type TEXT", "Users"));
            dbVersion = 50;
        } else if (oldVersion == 50) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN type INTEGER", "Tracking"));
            dbVersion = 51;
        } else if (oldVersion == 51) {
            db.execSQL("CREATE TABLE TrackUsage (track_id INTEGER, play_count INTEGER, last_play INTEGER, UNIQUE(track_id))");
            dbVersion = 52;
        } else if (oldVersion == 52) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN container_status INTEGER", "ContainerDownloads"));
            dbVersion = 53;
        } else if (oldVersion == 53) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN state INTEGER", "UserPlaylists"));
            dbVersion = 54;
        } else if (oldVersion == 54) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN subscription_name TEXT", "Users"));
            dbVersion = 55;
        } else if (oldVersion == 55) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN quality TEXT", "Tracking"));
            dbVersion = 56;
        } else if (oldVersion == 56) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN state TEXT", "Tracking"));
            dbVersion = 57;
        } else if (oldVersion == 57) {
            // The default for upgraded rows is 'n/a', while onCreate declares 'low' for Tracks.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN quality TEXT DEFAULT 'n/a'", "Tracks"));
            dbVersion = 58;
        } else if (oldVersion == 58) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN quality TEXT DEFAULT 'n/a'", "Downloads"));
            dbVersion = 59;
        }

        // Apply the remaining steps one version at a time
        if (dbVersion != oldVersion) {
            // Each call applies exactly one step, and newVersion is only passed along. For
            // example, from 30 the chain runs 30→31→34→35→…→58→59, and the call for 59 matches
            // nothing and returns.
            onUpgrade(db, dbVersion, newVersion);
        }
    }
}
