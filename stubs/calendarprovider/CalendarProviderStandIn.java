/*
 * Keeps calendars and events in an in-memory SQLite database that starts with one calendar row,
 * maps each content uri to its table, and narrows item uris to their _id.
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in for the device's calendar provider (authority {@code com.android.calendar}), which is
 * not part of the host. It is not the real provider: an in-memory SQLite database holding one
 * calendar and an events table, with query, insert, update and delete on
 * {@code content://com.android.calendar/calendars[/id]} and {@code .../events[/id]}.
 * Register it with Robolectric:
 * {@code Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY)}.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "calendars/#", CALENDAR_ID);
        MATCHER.addURI("com.android.calendar", "events", EVENTS);
        MATCHER.addURI("com.android.calendar", "events/#", EVENT_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calendars (" + Calendars._ID + " integer primary key autoincrement, "
                + Calendars.CALENDAR_DISPLAY_NAME + " text, " + Calendars.ACCOUNT_NAME + " text, "
                + Calendars.ACCOUNT_TYPE + " text)");
        db.execSQL("create table events (" + Events._ID + " integer primary key autoincrement, "
                + Events.CALENDAR_ID + " integer, " + Events.TITLE + " text, " + Events.EVENT_LOCATION + " text, "
                + Events.DESCRIPTION + " text, " + Events.DTSTART + " integer, " + Events.DTEND + " integer, "
                + Events.EVENT_TIMEZONE + " text, " + Events.HAS_ALARM + " integer, " + Events.RRULE + " text)");

        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Calendário");
        calendar.put(Calendars.ACCOUNT_NAME, "local");
        calendar.put(Calendars.ACCOUNT_TYPE, "LOCAL");
        db.insert("calendars", null, calendar);
        return true;
    }

    /** The table a uri names. */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                return "calendars";
            case EVENTS:
            case EVENT_ID:
                return "events";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** Adds the row id of an item uri to the selection. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match == CALENDAR_ID || match == EVENT_ID) {
            return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts whatever values arrive, without the checks Android's calendar provider makes,
        // which rejects an event lacking a start time or time zone.
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(
                "events".equals(table(uri)) ? Events.CONTENT_URI : Calendars.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, unlike Android's calendar provider, which reports a MIME type
        // for calendar and event uris.
        return null;
    }
}
