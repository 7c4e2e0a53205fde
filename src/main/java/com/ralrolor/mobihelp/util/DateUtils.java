package com.ralrolor.mobihelp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the help desk's ISO 8601 timestamps into the stored form, UTC "yyyy-MM-dd HH:mm:ss", which
 * sorts as text in time order.
 */
public class DateUtils {
	private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A value that is not a help-desk timestamp is returned as it is.
	 */
	public static String formatDate(String serverDate) {
		SimpleDateFormat stored = new SimpleDateFormat(STORED_FORMAT, Locale.US);
		stored.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return stored.format(new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(serverDate));
		} catch (ParseException e) {
			return serverDate;
		}
	}
}
