/*
 * Maps each content URI to one SQLite table of DBHelper's database through a UriMatcher, and runs
 * RAW selections as whole statements. A query registers its cursor on the requested URI, and
 * writes that change rows notify that same URI, so observers of a table URI reload after changes
 * there. getNRows counts matching rows by running a full query through the resolver.
 */
package pt.tmn.android.mprosurf.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.config.constants.DBConstants;
import pt.tmn.android.mprosurf.database.DBHelper;

/**
 * Gives the screens and controllers access to the tables of DBHelper's schema, one URI per table.
 * RAW_URI runs the selection as a whole SQL statement.
 */
public class DBProvider extends ContentProvider {

    public static final String AUTHORITY = "pt.tmn.android.mprosurf.providers.DBProvider";

    public static final Uri NEWS_URI = Uri.parse("content://" + AUTHORITY + "/news");
    public static final Uri STAGE_URI = Uri.parse("content://" + AUTHORITY + "/stage");
    public static final Uri RANKING_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/ranking_item");
    public static final Uri STAGE_RANKING_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/stage_ranking_item");
    public static final Uri GALLERY_URI = Uri.parse("content://" + AUTHORITY + "/rss_gallery");
    public static final Uri VIDEO_URI = Uri.parse("content://" + AUTHORITY + "/rss_video");
    public static final Uri RAW_URI = Uri.parse("content://" + AUTHORITY + "/raw");

    /**
     * RAW takes code 0 so the table codes can start at 1; UriMatcher.NO_MATCH is -1, so any code
     * below 1 means RAW or an unknown URI.
     */
    private static final int RAW = 0;

    /**
     * The table names, in the order of their match codes (code = index + 1).
     */
    private static final String[] TABLES = {"news", "stage", "ranking_item", "stage_ranking_item", "rss_gallery", "rss_video"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "raw", RAW);
        // Registers each table under its own name; for example, "stage" at index 1 gets code 2.
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(AUTHORITY, TABLES[i], i + 1);
        }
    }

    private DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        // onCreate only builds the helper; the database itself is opened by the first
        // getWritableDatabase call in a query or write.
        dbHelper = new DBHelper(getContext(), DBConstants.DB_NAME, null, DBConstants.DB_VERSION);
        return true;
    }

    /**
     * Returns how many rows of the URI's table match the selection.
     */
    public static int getNRows(Context context, Uri uri, String selection) {
        // A null projection selects all columns, but only the row count is used; the finally block
        // closes the cursor even when getCount throws.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private static String getTable(Uri uri) {
        int code = MATCHER.match(uri);
        // Rejects both RAW and unmatched URIs, so insert, delete and update on RAW_URI throw
        // IllegalArgumentException; for "stage", code 2 returns TABLES[1].
        if (code < 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[code - 1];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        if (MATCHER.match(uri) == RAW) {
            // The raw path ignores projection and sortOrder: selection must be the complete SQL
            // text, with selectionArgs binding its ? placeholders.
            cursor = db.rawQuery(selection, selectionArgs);
        } else {
            cursor = db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Ties the cursor to the requested URI, so a notifyChange on that URI from the writes
        // below marks it for reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null instead of a row
        // URI, and no change is notified.
        if (id < 0) {
            Logger.e(this, "[Database] Error inserting into '%s'.", uri);
            return null;
        }
        // Notifies the table URI rather than the row URI returned below, so the change reaches
        // cursors that query registered on the table.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
