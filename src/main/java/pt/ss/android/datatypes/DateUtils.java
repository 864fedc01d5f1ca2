/*
 * Formatting, parsing and comparison helpers for dates and times, all built on the device clock
 * and the default time zone. Most methods create their own SimpleDateFormat per call; the static
 * formaterSQLLITE is instead shared by every caller. The interval checks parse a string, convert
 * both it and "now" to whole seconds, and accept only a non-negative gap below a limit. getTimeAgo
 * and the week helpers turn a time into short display text.
 */
package pt.ss.android.datatypes;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pt.ss.android.logger.Logger;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
	/**
	 * Unit constants in milliseconds; DAY_MILLIS is 86,400,000, which still fits in an int.
	 */
	public static final int SECOND_MILLIS = 1000;

	public static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;

	public static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;

	public static final int DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * Flag set for android.text.format.DateUtils formatting: time of day plus an abbreviated
	 * weekday.
	 */
	private static final int TIME_FLAGS = android.text.format.DateUtils.FORMAT_SHOW_TIME
			| android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY;

	/**
	 * One day in seconds (86,400); the interval checks compare against this, not against the
	 * millisecond constants.
	 */
	public static final int SECONDS_PER_DAY = 24 * 60 * 60;

	public static final SimpleDateFormat formaterSQLLITE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Set once, when the class is first loaded.
	 */
	public static long sAppLoadTime = System.currentTimeMillis();

	public static String today(final SimpleDateFormat formater) {
		return formater.format(new Date());
	}

	public static boolean isAfter(final Date date1, final Date date2) throws ParseException {
		return date1.after(date2);
	}

	public static boolean isBefore(final Date date1, final Date date2) {
		return date1.before(date2);
	}

	public static Date getDateFromStringDDMMYYYY(final String dateStr) throws ParseException {
		final SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
		return curFormater.parse(dateStr);

	}

	public static Date getDateFromString(final String dateStr) throws ParseException {
		final SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd");
		return curFormater.parse(dateStr);

	}

	/**
	 * Get the current date in the format YYYY-MM-DD HH:mm:ss
	 * 
	 * @return
	 */
	public static String getCurrentDate() {

		final SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return s.format(new Date());
	}

	/**
	 * Get the current hour in the format HH
	 * 
	 * @return
	 */
	public static String getCurrentHour() {

		final SimpleDateFormat s = new SimpleDateFormat("HH");
		return s.format(new Date());
	}

	/**
	 * Get the current time in the format HH:mm
	 * 
	 * @return
	 */
	public static String getCurrentHourMinute() {

		final SimpleDateFormat s = new SimpleDateFormat("HH:mm");
		return s.format(new Date());
	}

	/**
	 * Check if the date lies within the last 24 hours
	 * 
	 * @param updatedAt
	 * @return
	 */
	public static boolean isToday(final String updatedAt) {
		// A parse failure is logged and falls through to false, so a malformed string never counts
		// as within the last day.
		try {
			final SimpleDateFormat formatterParse = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			final long currentTimeInSeconds = new Date().getTime() / 1000;
			final long lastTimeInSeconds = formatterParse.parse(updatedAt).getTime() / 1000;
			// Both times are truncated to whole seconds first, so differences below one second are
			// lost.
			final long difference = currentTimeInSeconds - (lastTimeInSeconds);

			// An updatedAt 10 hours ago gives 36,000, which is below 86,400, so true; a future
			// time gives a negative difference and is rejected.
			if (SECONDS_PER_DAY > difference && difference >= 0) {
				return true;
			}
		} catch (final ParseException e) {
			Logger.printMessage(Logger.ERROR, "DateUtils", "Error parsinf Date. " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Checks if a date is still considered valid.
	 * 
	 * @param date
	 * @param format
	 * @return
	 */
	public static boolean isWithinInterval(final String date, final SimpleDateFormat format) {
		return isWithinInterval(SECONDS_PER_DAY, date, format);
	}

	/**
	 * Checks if a date is still considered valid within a custom interval in seconds.
	 * 
	 * @param interval
	 * @param date
	 * @param format
	 * @return
	 */
	public static boolean isWithinInterval(final int interval, final String date, final SimpleDateFormat format) {
		// Same rule as isToday, but with a caller-supplied limit in seconds and format; for
		// example, an interval of 3,600 accepts only dates from the last hour.
		try {
			final long currentTimeInSeconds = new Date().getTime() / 1000;
			final long lastTimeInSeconds = format.parse(date).getTime() / 1000;
			final long difference = currentTimeInSeconds - (lastTimeInSeconds);

			if (interval > difference && difference >= 0) {
				return true;
			}
		} catch (final ParseException e) {
			Logger.e(3, "DateUtils", "Error parsinf Date. " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	public static long getCurrentTime(final Context context) {
		return System.currentTimeMillis();
	}

	public static String getTimeAgo(long time, final Context context) {
		// Values below 10^12 are taken as seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms.
		if (time < 1000000000000L) {
			// if timestamp given in seconds, convert to millis
			time *= 1000;
		}

		final long now = getCurrentTime(context);
		// Future or non-positive times give null rather than text.
		if (time > now || time <= 0) {
			return null;
		}

		// Bands are checked in order. A 45-minute gap (2,700,000 ms) gives "45 minutes ago". A
		// 100-minute gap (6,000,000 ms) skips "an hour ago" and gives 6,000,000 / 3,600,000 = 1,
		// so "1 hours ago".
		final long diff = now - time;
		if (diff < MINUTE_MILLIS) {
			return "just now";
		} else if (diff < 2 * MINUTE_MILLIS) {
			return "a minute ago";
		} else if (diff < 50 * MINUTE_MILLIS) {
			return diff / MINUTE_MILLIS + " minutes ago";
		} else if (diff < 90 * MINUTE_MILLIS) {
			return "an hour ago";
		} else if (diff < 24 * HOUR_MILLIS) {
			return diff / HOUR_MILLIS + " hours ago";
		} else if (diff < 48 * HOUR_MILLIS) {
			return "yesterday";
		} else {
			return diff / DAY_MILLIS + " days ago";
		}
	}

	public static boolean isSameDay(final long time1, final long time2) {

		// Both calendars use the default time zone, so the same two instants can compare
		// differently on devices in other zones.
		final Calendar cal1 = Calendar.getInstance();
		final Calendar cal2 = Calendar.getInstance();

		cal1.setTimeInMillis(time1);
		cal2.setTimeInMillis(time2);
		final boolean sameDay = (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
				(cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
		return sameDay;
	}

	public static String getWeekDay() {

		// Short weekday label for today, picked by a switch over all seven Calendar weekday
		// constants.
		String rv = "Seg";
		final GregorianCalendar c = new GregorianCalendar();
		final int weekday = c.get(GregorianCalendar.DAY_OF_WEEK);

		switch (weekday) {
			case Calendar.SUNDAY:
				rv = "Dom";
				break;
			case Calendar.MONDAY:
				rv = "Seg";
				break;
			case Calendar.TUESDAY:
				rv = "Ter";
				break;
			case Calendar.WEDNESDAY:
				rv = "Qua";
				break;
			case Calendar.THURSDAY:
				rv = "Qui";
				break;
			case Calendar.FRIDAY:
				rv = "Sex";
				break;
			case Calendar.SATURDAY:
				rv = "Sáb";
				break;
		}

		return rv;

	}

	public static String getWeekTitle() {

		final Calendar c = Calendar.getInstance();

		// Moves to the Monday of the current week, keeping the time of day.
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		final int firstday = c.get(Calendar.DAY_OF_MONTH);

		// The month comes from the date six days after that Monday, so a week that crosses a month
		// boundary takes the later month.
		c.add(Calendar.DAY_OF_MONTH, 6);
		final int lastday = c.get(Calendar.DAY_OF_MONTH);

		final int month = c.get(Calendar.MONTH) + 1;

		String prettyMonth = "";

		switch (month) {

			case 1:
				prettyMonth = "Jan";
				break;
			case 2:
				prettyMonth = "Fev";
				break;
			case 3:
				prettyMonth = "Mar";
				break;
			case 4:
				prettyMonth = "Abr";
				break;
			case 5:
				prettyMonth = "Mai.";
				break;
			case 6:
				prettyMonth = "Jun.";
				break;
			case 7:
				prettyMonth = "Jul.";
				break;
			case 8:
				prettyMonth = "Ago.";
				break;
			case 9:
				prettyMonth = "Set";
				break;
			case 10:
				prettyMonth = "Out";
				break;
			case 11:
				prettyMonth = "Nov";
				break;
			case 12:
				prettyMonth = "Dez";
				break;
		}

		// The result has the form "firstday a lastday month" followed by a fixed suffix.
		final String rv = firstday + " a " + lastday + " " + prettyMonth + " no teu Exemplo Burger";

		return rv;
	}

}
