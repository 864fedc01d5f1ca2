package pt.tmn.android.mprosurf.database.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * One row of the calendar table, read from a cursor. The constants are the column names.
 */
public class Calendar implements Serializable {

    public static final String TABLE_NAME = "calendar";
    private static final long serialVersionUID = 1318167168221952227L;
    public static final String MONTH = "month";
    public static final String LEAGUE = "league";
    public static final String SHARE_TEXT = "share_text";
    public static final String SHARE_IMAGE = "share_image";
    public static final String START_DATE = "start_date";
    /**
     * "order" is an SQL keyword, so SQL that names this column must quote it.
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
     * The cursor must be on a row and contain every column listed here. A missing column gives
     * index -1, and the read then throws.
     */
    public static Calendar getCalendar(Cursor cursor) {
        Calendar stage = new Calendar();
        stage.name = cursor.getString(cursor.getColumnIndex(NAME));
        stage.days = cursor.getString(cursor.getColumnIndex(DAYS));
        stage.league = cursor.getString(cursor.getColumnIndex(LEAGUE));
        stage.shareText = cursor.getString(cursor.getColumnIndex(SHARE_TEXT));
        stage.shareImage = cursor.getString(cursor.getColumnIndex(SHARE_IMAGE));
        stage.startDate = cursor.getString(cursor.getColumnIndex(START_DATE));
        stage.endDate = cursor.getString(cursor.getColumnIndex(END_DATE));
        stage.month = cursor.getString(cursor.getColumnIndex(MONTH));
        stage.order = cursor.getInt(cursor.getColumnIndex(ORDER));
        return stage;
    }
}
