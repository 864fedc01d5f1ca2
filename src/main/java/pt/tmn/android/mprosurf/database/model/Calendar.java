/*
 * Describes one row of the calendar table: its column-name constants, matching public fields and a
 * factory that reads a Cursor row into an instance. Implementing Serializable lets instances be
 * written with Java serialization.
 */
package pt.tmn.android.mprosurf.database.model;

import android.database.Cursor;

import java.io.Serializable;

public class Calendar implements Serializable {

    public static final String TABLE_NAME = "calendar";
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1318167168221952227L;
    public static final String MONTH = "month";
    public static final String LEAGUE = "league";
    public static final String SHARE_TEXT = "share_text";
    public static final String SHARE_IMAGE = "share_image";
    public static final String START_DATE = "start_date";
    /**
     * The word order is an SQL keyword, so any raw SQL that uses this column name must quote it.
     */
    public static final String ORDER = "order";
    public static final String END_DATE = "end_date";

    public String name;
    public String days;
    public String league;
    public String shareText;
    public String shareImage;
    public String startDate;
    public String endDate;
    public String month;
    public int order;

    public static final String NAME = "name";
    public static final String DAYS = "days";


    /**
     * Reads the row the cursor is currently on, so the caller must move the cursor to a row first.
     * Every column named here must be in the cursor's projection. If the order column is null,
     * getInt returns 0.
     */
    public static Calendar getCalendar(Cursor cursor) {
        Calendar calendar = new Calendar();
        calendar.name = cursor.getString(cursor.getColumnIndex(NAME));
        calendar.days = cursor.getString(cursor.getColumnIndex(DAYS));
        calendar.league = cursor.getString(cursor.getColumnIndex(LEAGUE));
        calendar.shareText = cursor.getString(cursor.getColumnIndex(SHARE_TEXT));
        calendar.shareImage = cursor.getString(cursor.getColumnIndex(SHARE_IMAGE));
        calendar.startDate = cursor.getString(cursor.getColumnIndex(START_DATE));
        calendar.endDate = cursor.getString(cursor.getColumnIndex(END_DATE));
        calendar.month = cursor.getString(cursor.getColumnIndex(MONTH));
        calendar.order = cursor.getInt(cursor.getColumnIndex(ORDER));
        return calendar;
    }
}
