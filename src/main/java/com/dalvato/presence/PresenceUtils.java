package com.dalvato.presence;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts between epoch milliseconds and ISO 8601 text. Output is always in GMT with a trailing
 * 'Z'.
 */
public class PresenceUtils {

	public static final TimeZone _TZ_GMT = TimeZone.getTimeZone("GMT");
	private static final String TIMESTAMP_FORMAT_NO_TZ = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String TIMESTAMP_FORMAT_WITH_TZ = "yyyy-MM-dd'T'HH:mm:ssz";

	/**
	 * Formats a Unix timestamp as a UTC date string ending with 'Z'.
	 *
	 * @param time milliseconds since the epoch
	 * @return the formatted UTC date
	 */
	public static String millisToUtc(long time) {
		// A new formatter is built on each call, so the GMT zone set below never leaks into other
		// callers. For example, 0 formats as "1970-01-01T00:00:00Z".
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT_NO_TZ);
		sdf.setTimeZone(_TZ_GMT);
		return sdf.format(new Date(time));
	}

	/**
	 * Converts a UTC/ISO8601 to Unix timestamp.
	 *
	 * @param dateStr
	 * @return 0 if dateStr is null, otherwise milliseconds since the epoch
	 * @throws ParseException
	 */
	public static long utcToMillis(String dateStr) throws ParseException {

		// A null input maps to 0, which is the same value the epoch itself gives.
		if (dateStr == null) {
			return 0;
		}
		return getDateFromISO8601(dateStr).getTime();
	}

	/**
	 * Parse a string that represents a ISO8601 format date.
	 *
	 * @param iso8601date
	 *            A string that represents a ISO8601 format
	 *            date.
	 * @return A date object that represents the parameter.
	 * @throws ParseException
	 *             If the date can not be parsed.
	 */
	public static Date getDateFromISO8601(String iso8601date)
			throws ParseException {
		// The 'z' pattern does not accept a literal "Z" suffix,
		// so it is replaced by the equivalent "+0000" offset.
		String s = iso8601date.replaceAll("Z", "+0000");
		// The text is first rewritten, so "2010-05-01T12:00:00Z" is parsed as
		// "2010-05-01T12:00:00+0000". Every 'Z' in the string is replaced, not just the last one.
		return new SimpleDateFormat(TIMESTAMP_FORMAT_WITH_TZ).parse(s);
	}
}
