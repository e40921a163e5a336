package ua.lorletor.kassir.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the app: "yyyy-MM-dd" (cut by the callers at 0-4, 5-7, 8-10) and the alarm time.
 */
public final class DateHelper {

	// SimpleDateFormat is not thread-safe: a new one for each call
	private static SimpleDateFormat day() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	public static String getNowFormatedDate() {
		return day().format(new Date());
	}

	public static Date getNowDate() {
		return new Date();
	}

	// месяц из DatePicker считается с 0
	public static String formatFromPicker(int year, int month, int day) {
		return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
	}

	public static String getDateBeforeNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return day().format(c.getTime());
	}

	public static String getMonthBeforeNow(int months) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -months);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return day().format(c.getTime());
	}

	// "yyyy-MM-dd[ HH:mm:ss]" -> "dd.MM.yyyy"
	public static String getDateOurFormat(String date) {
		try {
			return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(day().parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	// ближайший момент времени H:M (сегодня или завтра) для будильника
	public static long getMsFromHourMin(int hour, int min) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= System.currentTimeMillis())
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}
}
