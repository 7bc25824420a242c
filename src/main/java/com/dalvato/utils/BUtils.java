package com.dalvato.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import com.dalvato.contact.HashUtils;

/**
 * Static helpers of the sync engine: UTC date strings ("yyyyMMdd'T'HHmmss'Z'"), number parsing,
 * string splitting and hash combining.
 */
public class BUtils {

	private static final String UTC_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

	private static SimpleDateFormat utcFormat(String a_Pattern) {
		SimpleDateFormat format = new SimpleDateFormat(a_Pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Reads a long from a number or from a UTC date string (then the date in milliseconds).
	 *
	 * @param a_Value the text
	 * @return the value, 0 when a_Value is neither
	 */
	public static long toLong(String a_Value) {
		if (a_Value == null) {
			return 0;
		}
		String value = a_Value.trim();
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			Date date = UTCToDate(value);
			return (date == null) ? 0 : date.getTime();
		}
	}

	/**
	 * @param a_Date milliseconds since the epoch
	 * @return the date as "yyyyMMdd'T'HHmmss'Z'"
	 */
	public static String dateToUTC(long a_Date) {
		return utcFormat(UTC_FORMAT).format(new Date(a_Date));
	}

	/**
	 * @param a_Date the date
	 * @return the date as "yyyyMMdd'T'HHmmss'Z'"
	 */
	public static String toUtc(Date a_Date) {
		return utcFormat(UTC_FORMAT).format(a_Date);
	}

	/**
	 * Parses "yyyyMMdd'T'HHmmss'Z'" (UTC), "yyyyMMdd'T'HHmmss" (local time) or "yyyyMMdd".
	 *
	 * @param a_Value the text
	 * @return the date, null when it does not parse
	 */
	public static Date UTCToDate(String a_Value) {
		if (a_Value == null) {
			return null;
		}
		String value = a_Value.trim();
		try {
			if (value.endsWith("Z")) {
				return utcFormat(UTC_FORMAT).parse(value);
			} else if (value.length() > 8) {
				return new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(value);
			} else {
				return new SimpleDateFormat("yyyyMMdd").parse(value);
			}
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Splits a string on one separator.
	 *
	 * @param a_Value the text
	 * @param a_Separator the separator
	 * @param a_SkipEmpty true to leave empty parts out
	 * @return the parts
	 */
	public static String[] split(String a_Value, char a_Separator, boolean a_SkipEmpty) {
		ArrayList<String> parts = new ArrayList<String>();
		if (a_Value != null) {
			int start = 0;
			int pos;
			while (start <= a_Value.length()) {
				pos = a_Value.indexOf(a_Separator, start);
				if (pos < 0) {
					pos = a_Value.length();
				}
				String part = a_Value.substring(start, pos);
				if (!a_SkipEmpty || (part.length() > 0)) {
					parts.add(part);
				}
				start = pos + 1;
			}
		}
		return parts.toArray(new String[parts.size()]);
	}

	public static int combineHash(int a_X, int a_Y) {
		return HashUtils.combineHash(a_X, a_Y);
	}

	public static int createHash(int a_Hashcode, String a_Value) {
		return HashUtils.createHash(a_Hashcode, a_Value);
	}

	/**
	 * @param a_Data bytes
	 * @return two upper-case hex digits per byte, no separator
	 */
	public static String bytesToHexaRaw(byte[] a_Data) {
		StringBuilder result = new StringBuilder();
		for (byte b : a_Data) {
			result.append(String.format("%02X", b & 0xFF));
		}
		return result.toString();
	}
}
