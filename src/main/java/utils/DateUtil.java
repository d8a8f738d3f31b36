/*
 * Compares and formats dates for display. isSameDay compares calendar year and day of year in the
 * default time zone, while formatTime and formatDate use the device's locale formats in a time
 * zone the caller gives.
 */
package utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import android.content.Context;

public class DateUtil {

	public static boolean isSameDay(Date a, Date b) {
		Calendar x = Calendar.getInstance();
		x.setTime(a);
		Calendar y = Calendar.getInstance();
		y.setTime(b);
		// Example: 23:00 and 01:00 the next morning fall on different days of the year, so they
		// are not the same day although they are two hours apart.
		return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
	}

	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		return format(android.text.format.DateFormat.getDateFormat(context), date, timeZone);
	}

	private static String format(DateFormat format, Date date, TimeZone timeZone) {
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
