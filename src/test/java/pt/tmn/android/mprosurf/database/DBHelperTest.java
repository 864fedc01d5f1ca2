/*
 * Checks how DBHelper sets up the database bundled with the app. The first provider query creates
 * it, with its version stored both in shared preferences and as SQLite's user_version, and with
 * the seven named tables; constructing a DBHelper again keeps stored rows while the preference
 * version matches, and lowering that version recopies the bundled file, clears the stage timestamp
 * and restores the version.
 */
package pt.tmn.android.mprosurf.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.ss.android.managers.SharedPreferencesManager;
import pt.tmn.android.mprosurf.config.constants.DBConstants;
import pt.tmn.android.mprosurf.config.constants.SPConstants;
import pt.tmn.android.mprosurf.providers.DBProvider;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstQueryRunsOnTheBundledDatabase() {
        // This query is what creates the database file; the bundled stage table starts empty.
        assertEquals(0, DBProvider.getNRows(context, DBProvider.STAGE_URI, null));

        assertEquals(DBConstants.DB_VERSION, SharedPreferencesManager.getInt(context, SPConstants.SP_DB_VERSION));
        assertEquals(DBConstants.DB_VERSION, storedRows("PRAGMA user_version"));
        // Each of the seven named tables is present, so the count is exactly 7.
        assertEquals(7, storedRows("SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name IN ('news', 'stage', 'rss_gallery', 'rss_video', 'ranking', 'ranking_item', 'stage_ranking_item')"));
    }

    @Test
    public void onlyANewerVersionRecopiesTheBundledDatabase() {
        ContentValues values = new ContentValues();
        values.put("stage_name", "Etapa 1 Ericeira");
        // The insert answers with STAGE_URI followed by a slash, so the row went in.
        assertTrue(context.getContentResolver().insert(DBProvider.STAGE_URI, values).toString().startsWith(DBProvider.STAGE_URI + "/"));
        // Set only so the test can see the recopy clear it.
        SharedPreferencesManager.savePreference(context, SPConstants.STAGE_TIMESTAMP, "2026-07-12 09:00:00");

        new DBHelper(context, DBConstants.DB_NAME, null, DBConstants.DB_VERSION).close();
        assertEquals(1, storedRows("SELECT count(*) FROM stage"));

        // A stored version one below DB_VERSION makes the next DBHelper treat the file as
        // outdated.
        SharedPreferencesManager.saveInt(context, SPConstants.SP_DB_VERSION, DBConstants.DB_VERSION - 1);
        new DBHelper(context, DBConstants.DB_NAME, null, DBConstants.DB_VERSION).close();
        assertEquals(0, storedRows("SELECT count(*) FROM stage"));
        assertEquals("", SharedPreferencesManager.getPreference(context, SPConstants.STAGE_TIMESTAMP));
        assertEquals(DBConstants.DB_VERSION, SharedPreferencesManager.getInt(context, SPConstants.SP_DB_VERSION));
    }

    /** Reads the database file itself, past the provider's open connection. */
    private int storedRows(String sql) {
        // Opened read-only and closed in finally, so each check leaves no connection of its own on
        // the file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DBConstants.DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }
}
