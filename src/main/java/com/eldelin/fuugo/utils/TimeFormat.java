package com.eldelin.fuugo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Formats durations and dates for display and parses the feed's dates (ISO 8601, such as
 * "2026-12-17T20:15:00+01:00").
 */
public final class TimeFormat {

	private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssXXX";

	/** A duration in milliseconds as "H:MM:SS", or "M:SS" under an hour */
	public static String format(long millis) {
		long seconds = Math.abs(millis) / 1000;
		long h = seconds / 3600;
		long m = (seconds / 60) % 60;
		long s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
	}

	public static String format(int millis) {
		return format((long) millis);
	}

	public static String format(Date date) {
		return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
	}

	public static String formatDate(Date date) {
		return date == null ? "" : new SimpleDateFormat("EEE dd.MM.", Locale.getDefault()).format(date);
	}

	public static String formatDate(Calendar calendar) {
		return formatDate(calendar.getTime());
	}

	public static String formatDate(String date) {
		return formatDate(parse(date));
	}

	public static String formatTime(Date date) {
		return date == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
	}

	/** A length in milliseconds (a programme's, see ScheduledItem.getDuration) as "H:MM" */
	public static String formatTime(int millis) {
		return String.format(Locale.US, "%d:%02d", millis / 3600000, (millis / 60000) % 60);
	}

	/** A duration in milliseconds as "1d 2h 3m 4s" */
	public static String formatDuration(long millis) {
		long s = TimeUnit.MILLISECONDS.toSeconds(millis);
		return (millis < 0 ? "-" : "") + String.format(Locale.US, "%dd %dh %dm %ds",
				Math.abs(s) / 86400, (Math.abs(s) / 3600) % 24, (Math.abs(s) / 60) % 60, Math.abs(s) % 60);
	}

	/** An interval in seconds */
	public static String formatInterval(int seconds) {
		return formatDuration(seconds * 1000L);
	}

	/** A length in milliseconds in whole minutes */
	public static int toMinutes(int millis) {
		return millis / 60000;
	}

	public static int minutesBetween(Date from, Date to) {
		return (int) TimeUnit.MILLISECONDS.toMinutes(to.getTime() - from.getTime());
	}

	/** Calendar days from one date's day to the other's */
	public static int daysBetween(Date from, Date to) {
		return (int) TimeUnit.MILLISECONDS.toDays(startOfDay(to) - startOfDay(from) + TimeUnit.HOURS.toMillis(12));
	}

	private static long startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** Null when the text is not an ISO 8601 date */
	public static Date parse(String text) {
		try {
			return new SimpleDateFormat(ISO_8601, Locale.US).parse(text);
		} catch (ParseException | NullPointerException exception) {
			return null;
		}
	}

	/** Milliseconds since the epoch, or -1 when the text is not an ISO 8601 date */
	public static long parseDate(String text) {
		Date date = parse(text);
		return date == null ? -1L : date.getTime();
	}
}
