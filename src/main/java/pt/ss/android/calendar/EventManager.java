package pt.ss.android.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import pt.ss.android.logger.Logger;

/**
 * Adds and removes events on the device's calendar through the calendar provider. The caller must
 * hold the calendar permissions.
 */
public class EventManager {

    /**
     * Gets the id of the first calendar of the device.
     *
     * @param context the context used to reach the calendar provider
     * @return the id of the first calendar, or -1 when there is none
     */
    public static long getFirstCalendarId(Context context) {

        long calendarId = -1;

        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }

            cursor.close();
        }

        Logger.d(EventManager.class, "First calendar id: %d", calendarId);

        return calendarId;
    }

    /**
     * Inserts an event on the given calendar, in the device's time zone.
     *
     * @param context     the context used to reach the calendar provider
     * @param calendarId  the calendar that gets the event
     * @param title       the event title
     * @param location    the event location
     * @param description the event description
     * @param begin       when the event starts
     * @param end         when the event ends
     * @param hasAlarm    whether the event has an alarm
     * @param rrule       the recurrence rule, left out when empty
     * @return the uri of the new event
     */
    public static Uri addEventToCalendar(Context context, long calendarId, String title, String location,
                                         String description, Calendar begin, Calendar end, boolean hasAlarm,
                                         String rrule) {

        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.DTSTART, begin.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, end.getTimeInMillis());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.HAS_ALARM, hasAlarm ? 1 : 0);

        if (!TextUtils.isEmpty(rrule)) {
            values.put(CalendarContract.Events.RRULE, rrule);
        }

        Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

        Logger.i(EventManager.class, "Event added: %s", eventUri);

        return eventUri;
    }

    /**
     * Deletes an event from the calendar.
     *
     * @param context       the context used to reach the calendar provider
     * @param eventUri      the uri of the event, as returned by addEventToCalendar
     * @param where         an extra selection, or null
     * @param selectionArgs the arguments of the selection, or null
     * @return the number of deleted events
     */
    public static int removeEvent(Context context, Uri eventUri, String where, String[] selectionArgs) {

        int rows = context.getContentResolver().delete(eventUri, where, selectionArgs);

        Logger.i(EventManager.class, "Removed %d event(s) for %s", rows, eventUri);

        return rows;
    }
}
