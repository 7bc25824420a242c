package com.dalvato.sync.client.engine.pim.api;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * The repetition of an event (JSR-75 shape): int and date fields by id, and excepted dates.
 */
public class RepeatRule {
	public static final int FREQUENCY = 0;
	public static final int DAY_IN_MONTH = 1;
	public static final int DAY_IN_WEEK = 2;
	public static final int DAY_IN_YEAR = 4;
	public static final int MONTH_IN_YEAR = 8;
	public static final int WEEK_IN_MONTH = 16;
	public static final int COUNT = 32;
	public static final int END = 64;
	public static final int INTERVAL = 128;

	public static final int DAILY = 0x10;
	public static final int WEEKLY = 0x11;
	public static final int MONTHLY = 0x12;
	public static final int YEARLY = 0x13;

	private HashMap<Integer, Object> mValues = new HashMap<Integer, Object>();
	private Vector<Date> mExceptDates = new Vector<Date>();

	public int getInt(int a_Field) {
		Object value = mValues.get(a_Field);
		if (!(value instanceof Integer)) {
			throw new IllegalArgumentException("field " + a_Field + " not set");
		}
		return ((Integer) value).intValue();
	}

	public void setInt(int a_Field, int a_Value) {
		mValues.put(a_Field, Integer.valueOf(a_Value));
	}

	public void setInt(int a_Field, Integer a_Value) {
		if (a_Value == null) {
			mValues.remove(a_Field);
		} else {
			mValues.put(a_Field, a_Value);
		}
	}

	public long getDate(int a_Field) {
		Object value = mValues.get(a_Field);
		if (!(value instanceof Long)) {
			throw new IllegalArgumentException("field " + a_Field + " not set");
		}
		return ((Long) value).longValue();
	}

	public void setDate(int a_Field, long a_Value) {
		mValues.put(a_Field, Long.valueOf(a_Value));
	}

	/** @return the excepted dates, as java.util.Date */
	public Enumeration getExceptDates() {
		return mExceptDates.elements();
	}

	public void addExceptDate(long a_Date) {
		mExceptDates.add(new Date(a_Date));
	}

	/** @return the ids of the fields set */
	public int[] getFields() {
		int[] fields = new int[mValues.size()];
		int i = 0;
		for (Integer field : mValues.keySet()) {
			fields[i++] = field.intValue();
		}
		return fields;
	}
}
