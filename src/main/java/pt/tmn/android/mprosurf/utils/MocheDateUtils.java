package pt.tmn.android.mprosurf.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.logger.Logger;

/**
 * Date conversions between the back office, the RSS feeds and the database, whose dates use the
 * yyyy-MM-dd HH:mm:ss form of DateUtils.formaterSQLLITE.
 */
public class MocheDateUtils {

    private static final String[] MONTHS = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
            "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * The back office's ISO date-time (2026-07-12T09:00:00) in the database form. Null when it
     * does not parse.
     */
    public static String getSQLiteFormattedDateFromBO(String date) {
        return convert(date, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US));
    }

    /**
     * An RSS pubDate (Tue, 14 Jul 2026 10:00:00 +0000) in the database form, in the device's time
     * zone. Null when it does not parse.
     */
    public static String getSQLiteFormattedDateFromFeed(String date) {
        return convert(date, new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
    }

    /**
     * The day of the month of every day from the start date to the end date, both included. Both
     * are in the database form; a date that does not parse gives an empty list.
     */
    public static List<String> getDays(String startDate, String endDate) {
        List<String> days = new ArrayList<String>();
        Date start = parse(startDate);
        Date end = parse(endDate);
        if (start == null || end == null) {
            return days;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        Calendar last = Calendar.getInstance();
        last.setTime(end);
        while (day.get(Calendar.YEAR) < last.get(Calendar.YEAR)
                || (day.get(Calendar.YEAR) == last.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) <= last.get(Calendar.DAY_OF_YEAR))) {
            days.add(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    /**
     * The Portuguese name of the start date's month, e.g. "Julho". Null when the date does not
     * parse.
     */
    public static String getMonth(String startDate) {
        Date start = parse(startDate);
        if (start == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        return MONTHS[calendar.get(Calendar.MONTH)];
    }

    private static Date parse(String date) {
        if (date == null) {
            return null;
        }
        try {
            // The shared formatter is not thread-safe.
            synchronized (DateUtils.formaterSQLLITE) {
                return DateUtils.formaterSQLLITE.parse(date);
            }
        } catch (ParseException e) {
            Logger.e(MocheDateUtils.class, "Error parsing date '%s'.", date);
            return null;
        }
    }

    private static String convert(String date, SimpleDateFormat from) {
        if (date == null) {
            return null;
        }
        try {
            Date parsed = from.parse(date.trim());
            synchronized (DateUtils.formaterSQLLITE) {
                return DateUtils.formaterSQLLITE.format(parsed);
            }
        } catch (ParseException e) {
            Logger.e(MocheDateUtils.class, "Error parsing date '%s'.", date);
            return null;
        }
    }
}
