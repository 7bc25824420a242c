package com.dalvato.tools;

import android.content.Context;
import android.text.format.DateFormat;

import com.dalvato.phonebook2.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time texts of the lists: today / yesterday with the time, ages, call durations, the
 * day separators of the event lists.
 */
public class DateTools
{
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	/** @return "Today 10:30", "Yesterday 10:30", or the date and the time */
	public static String formatTodayYesterdayDateTime(Context a_Context, long a_Date)
	{
		final String time = DateFormat.getTimeFormat(a_Context).format(new Date(a_Date));
		final int days = daysBetween(System.currentTimeMillis(), a_Date);
		if (days == 0)
		{
			return a_Context.getString(R.string.dateutils_today) + " " + time;
		}
		else if (days == 1)
		{
			return a_Context.getString(R.string.dateutils_yesterday) + " " + time;
		}
		return DateFormat.getDateFormat(a_Context).format(new Date(a_Date)) + " " + time;
	}

	/** @return the age in years of someone born on a_Birthdate */
	public static String getAgeStr(Context a_Context, Date a_Birthdate)
	{
		final Calendar birth = Calendar.getInstance();
		birth.setTime(a_Birthdate);
		final Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)))
		{
			age--;
		}
		return age == 1 ? a_Context.getString(R.string.time_one_year) : age + a_Context.getString(R.string.time_years);
	}

	/** @return a duration given in seconds, as hours, minutes and seconds */
	public static String getDuration(Context a_Context, long a_Seconds)
	{
		final StringBuilder text = new StringBuilder();
		final long hours = a_Seconds / 3600;
		final long minutes = (a_Seconds % 3600) / 60;
		final long seconds = a_Seconds % 60;
		if (hours > 0)
		{
			text.append(hours == 1 ? a_Context.getString(R.string.time_one_hour) : a_Context.getString(R.string.time_hours, hours)).append(' ');
		}
		if (minutes > 0)
		{
			text.append(minutes == 1 ? a_Context.getString(R.string.time_one_minute) : a_Context.getString(R.string.time_minutes, minutes)).append(' ');
		}
		if (seconds > 0 || text.length() == 0)
		{
			text.append(a_Context.getString(R.string.time_seconds, seconds));
		}
		return text.toString().trim();
	}

	/**
	 * @return the separator text of a_Date seen from a_Now; the ids grow as the date gets older
	 */
	public static int getRelativeTimeByDay(long a_Now, long a_Date)
	{
		final int days = daysBetween(a_Now, a_Date);
		if (days <= 0) return R.string.eventList_separator_today;
		if (days == 1) return R.string.eventList_separator_yesterday;
		if (days < 7) return R.string.eventList_separator_daysAgo;
		if (days < 14) return R.string.eventList_separator_lastWeek;
		if (days < 31) return R.string.eventList_separator_weeksAgo;
		if (days < 62) return R.string.eventList_separator_lastMonth;
		return R.string.eventList_separator_monthsAgo;
	}

	public static long getRelativeMinutes(long a_Now, long a_Time)
	{
		return (a_Now - a_Time) / MINUTE;
	}

	public static int getCurrentDayOfMonth()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int getCurrentDayOfWeek()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/** calendar days from a_Date to a_Now */
	private static int daysBetween(long a_Now, long a_Date)
	{
		final Calendar now = Calendar.getInstance();
		now.setTimeInMillis(a_Now);
		final Calendar date = Calendar.getInstance();
		date.setTimeInMillis(a_Date);
		int days = 0;
		if (date.after(now))
		{
			return 0;
		}
		while (date.get(Calendar.YEAR) != now.get(Calendar.YEAR) || date.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR))
		{
			date.add(Calendar.DAY_OF_YEAR, 1);
			if (++days > 366) break;
		}
		return days;
	}
}
