package com.ixvatro.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date and time formatting for the EFA and the views. */
public class DateTimeHelper {
	public static final String DEFAULT_TIME_FORMAT = "HH:mm";
	public static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";

	public static long now() {
		return System.currentTimeMillis();
	}

	/** The time of stamp in format (HH:mm when null). */
	public static String getTimeString(long stamp, String format) {
		return new SimpleDateFormat(format == null ? DEFAULT_TIME_FORMAT : format, Locale.US).format(new Date(stamp));
	}

	/**
	 * A time held as a number in inputFormat (such as 730 for 07:30 in HHmm, left-padded with
	 * zeros) written in outputFormat.
	 */
	public static String getTimeString(long time, String inputFormat, String outputFormat) {
		String text = String.valueOf(time);
		while (text.length() < inputFormat.length()) {
			text = "0" + text;
		}
		try {
			Date d = new SimpleDateFormat(inputFormat, Locale.US).parse(text);
			return new SimpleDateFormat(outputFormat, Locale.US).format(d);
		} catch (ParseException e) {
			return text;
		}
	}

	/** The date of stamp in format (dd.MM.yyyy when null). */
	public static String getDateString(long stamp, String format) {
		return new SimpleDateFormat(format == null ? DEFAULT_DATE_FORMAT : format, Locale.US).format(new Date(stamp));
	}

	/** The date of stamp in format (dd.MM.yyyy when null), with its time when withTime is set. */
	public static String getDateString(long stamp, String format, boolean withTime) {
		String date = getDateString(stamp, format);
		return withTime ? date + " " + getTimeString(stamp, null) : date;
	}
}
