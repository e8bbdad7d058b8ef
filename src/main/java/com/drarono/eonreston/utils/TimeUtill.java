/*
 * Date and time calculations for night records, alarms and charts, all built on getCalendar. For a
 * zone given in hours it builds a fixed-offset zone with no daylight saving; for PHONE_ZONE it
 * uses the phone's default zone. calendarAt then sets the instant, adding the extra dst
 * milliseconds only for a fixed zone, and the getters read fields from the resulting calendar.
 * MonthAdd removes that dst shift again before returning an instant. Text output follows the
 * default locale or the context's locale, and 12- or 24-hour display follows the phone setting
 * read through HourIs24.
 */
package com.drarono.eonreston.utils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import android.content.Context;

import com.drarono.eonreston.ui.SleepApplication;

/**
 * Time helpers. A time zone is given as its offset from UTC in hours (8.0, 5.5, -3.5, as a night
 * record stores it); PHONE_ZONE (-100) means the phone's own zone with its daylight-saving rules.
 * Weeks start on Monday and are numbered as in ISO 8601 (week 1 holds the year's first Thursday);
 * week days are numbered 1 (Monday) to 7 (Sunday), the order of R.array.arr_week.
 */
public class TimeUtill {

	/**
	 * Any value outside -24..24 counts as the phone's zone in isPhoneZone, not only -100.
	 */
	public static final float PHONE_ZONE = -100;

	private static final long HOUR_MILLIS = 60 * 60 * 1000L;

	private static boolean isPhoneZone(float tz) {
		return tz < -24 || tz > 24;
	}

	/** Now in seconds since 1970. */
	public static int getCurrentTimeInt() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** The phone's current offset from UTC in hours, daylight saving included (8.0, 5.5). */
	public static float GetTimeZone() {
		// getOffset at the current instant includes daylight saving: a zone at +1 during summer
		// time gives 2.0.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (float) HOUR_MILLIS;
	}

	/** A calendar set to now in the zone tz (PHONE_ZONE: the phone's zone). */
	public static Calendar getCalendar(float tz) {
		TimeZone zone;
		if (isPhoneZone(tz)) {
			zone = TimeZone.getDefault();
		} else {
			// The offset is rounded to whole milliseconds: 5.5 gives 19800000, and -3.5 gives
			// -12600000 with the id "GMT-03:30" (210 minutes, so 3 hours and 30 minutes).
			int offset = Math.round(tz * HOUR_MILLIS);
			int minutes = Math.abs(offset) / 60000;
			String id = String.format(Locale.US, "GMT%c%02d:%02d", offset < 0 ? '-' : '+', minutes / 60, minutes % 60);
			// A SimpleTimeZone built without rules has no daylight saving, so a fixed tz never
			// shifts during the year.
			zone = new SimpleTimeZone(offset, id);
		}
		Calendar c = new GregorianCalendar(zone);
		c.setFirstDayOfWeek(Calendar.MONDAY);
		// Both settings are needed for WEEK_OF_YEAR and getWeekYear to follow the week rules
		// described above; without them the defaults depend on the locale.
		c.setMinimalDaysInFirstWeek(4);
		return c;
	}

	/**
	 * Milliseconds to add to a time read with getCalendar((int) tz): the part of the offset that
	 * the whole-hour zone leaves out (30 minutes for 5.5, minus 30 minutes for -3.5). 0 for the
	 * phone's zone, whose calendar applies its own rules, daylight saving included.
	 */
	public static long getDst(float tz) {
		if (isPhoneZone(tz)) {
			return 0;
		}
		// The (int) cast truncates toward zero, so 5.5 leaves 0.5 h = 1800000 ms and -3.5 leaves
		// -0.5 h = -1800000 ms; zones in whole hours give 0.
		return Math.round((tz - (int) tz) * HOUR_MILLIS);
	}

	/**
	 * Calendar at millis in zone tz. dst (milliseconds) is an extra daylight-saving offset for a
	 * fixed zone; the phone's zone applies its own rules, so dst is ignored there.
	 */
	private static Calendar calendarAt(long millis, float tz, int dst) {
		Calendar c = getCalendar(tz);
		// For a fixed zone dst is added to the instant itself, so the calendar's fields read as if
		// the offset were larger by dst.
		c.setTimeInMillis(isPhoneZone(tz) ? millis : millis + dst);
		return c;
	}

	/** Day of the week, 1 = Monday to 7 = Sunday. */
	private static int weekDay(Calendar c) {
		// Calendar numbers the days Sunday 1 to Saturday 7; (d + 5) % 7 + 1 maps Monday (2) to 1
		// and Sunday (1) to 7.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	/** {year, month 1-12, week of year, day of month, year the week belongs to}. */
	private static short[] timeInfo(Calendar c) {
		// getWeekYear can differ from YEAR around New Year: a day late in December may belong to
		// week 1 of the next year.
		return new short[] { (short) c.get(Calendar.YEAR), (short) (c.get(Calendar.MONTH) + 1),
				(short) c.get(Calendar.WEEK_OF_YEAR), (short) c.get(Calendar.DAY_OF_MONTH), (short) c.getWeekYear() };
	}

	/** True when the phone shows times in 24-hour format. */
	public static boolean HourIs24() {
		Context app = SleepApplication.getScreenManager();
		// Without an application context, the phone is treated as using 24-hour format.
		return app == null || android.text.format.DateFormat.is24HourFormat(app);
	}

	public static boolean isAM(int hour, int minute) {
		return hour < 12;
	}

	/** 24-hour hour to the 12-hour dial: 0 gives 12, 13 gives 1. */
	public static int getHour12(int hour24) {
		// Example: 12 gives 12 (noon) and 23 gives 11.
		int h = hour24 % 12;
		return h == 0 ? 12 : h;
	}

	/** 12-hour hour (1-12) and half of the day (0 = AM, 1 = PM) to the 24-hour hour. */
	public static byte getHour24(int hour12, int minute, int apm) {
		// 12 becomes 0 before the PM shift, so 12 AM gives 0, 12 PM gives 12 and 1 PM gives 13.
		int h = hour12 % 12;
		if (apm == 1) {
			h += 12;
		}
		return (byte) h;
	}

	/** True when the phone's time of day is before hour:minute. */
	public static boolean isCurrentTimeBefore(int hour, int minute) {
		Calendar now = getCalendar(PHONE_ZONE);
		// Compares minutes since midnight: for (6, 30) the limit is 390, so the answer is true at
		// 06:29 and false at 06:30.
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < hour * 60 + minute;
	}

	public static long second2Millis(int seconds) {
		// Multiplying by 1000L widens to long first; seconds * 1000 in int arithmetic would
		// overflow for present-day times.
		return seconds * 1000L;
	}

	public static int Millis2Second(long millis) {
		return (int) (millis / 1000);
	}

	/**
	 * Clock text of millis in zone tz: {"23:05", ""} in 24-hour format, {"11:05", "PM"} (the
	 * locale's AM/PM mark) otherwise.
	 */
	public static String[] GetTimeStrByMill(long millis, float tz, int dst) {
		Calendar c = calendarAt(millis, tz, dst);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// DF_2 pads the minute to two digits: 5 becomes "05".
		String minute = StringUtil.DF_2.format(c.get(Calendar.MINUTE));
		if (HourIs24()) {
			return new String[] { StringUtil.DF_2.format(hour) + ":" + minute, "" };
		}
		// getAmPmStrings gives AM at index 0 and PM at index 1 for the default locale; isAM
		// decides from the hour alone.
		String[] marks = DateFormatSymbols.getInstance().getAmPmStrings();
		return new String[] { getHour12(hour) + ":" + minute, isAM(hour, 0) ? marks[0] : marks[1] };
	}

	/** {hour 0-23, minute} of the time seconds in zone tz. */
	public static int[] int2HMInt(int seconds, float tz, int dst) {
		Calendar c = calendarAt(second2Millis(seconds), tz, dst);
		return new int[] { c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
	}

	/**
	 * Date fields of a night starting at startSec in zone tz: {year, month 1-12, week of year, day
	 * of month, year the week belongs to}.
	 */
	public static short[] getSleepTimeInfo(int startSec, float tz) {
		// dst is 0 here, so only the zone's own offset applies.
		return timeInfo(calendarAt(second2Millis(startSec), tz, 0));
	}

	/** The same fields as getSleepTimeInfo for now in the phone's zone. */
	public static short[] getCurrentTimeInfo() {
		return timeInfo(getCalendar(PHONE_ZONE));
	}

	/** millis moved by the given number of months (the day is kept, or the month's last day). */
	public static long MonthAdd(long millis, int months, float tz, int dst) {
		Calendar c = calendarAt(millis, tz, dst);
		c.add(Calendar.MONTH, months);
		// The dst added by calendarAt is taken off again, so the result is an instant comparable
		// with the input rather than a shifted one.
		return isPhoneZone(tz) ? c.getTimeInMillis() : c.getTimeInMillis() - dst;
	}

	/** Month of the time seconds as yyyymm (201511). */
	public static int Second2Month(int seconds, float tz, int dst) {
		Calendar c = calendarAt(second2Millis(seconds), tz, dst);
		// MONTH counts from 0, so a November gives year * 100 + 10 + 1, for example 201511.
		return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
	}

	/** Day of the month of millis. */
	public static int getMontyDayByTime(long millis, float tz, int dst) {
		return calendarAt(millis, tz, dst).get(Calendar.DAY_OF_MONTH);
	}

	/** Number of weeks (52 or 53) of the given week-numbering year. */
	public static int GetWeeksInYear(int year) {
		Calendar c = getCalendar(PHONE_ZONE);
		// clear() drops the current time, so only the date set next counts.
		c.clear();
		// 28 December always lies in the last week of its year.
		c.set(year, Calendar.DECEMBER, 28);
		// This relies on the week rules set in getCalendar; under other week rules 28 December
		// could fall outside the year's last week.
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	/** The current week as yyyyww (201546), the year being the one the week belongs to. */
	public static int CurrentWeek(float tz) {
		Calendar c = getCalendar(tz);
		// Pairing getWeekYear rather than YEAR with the week number keeps the result consistent in
		// the days around New Year, when week 1 can start in December.
		return c.getWeekYear() * 100 + c.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Day of the week (1 = Monday to 7 = Sunday) of millis in zone tz. timeStep (seconds per
	 * record of the night) does not change the day.
	 */
	public static int getCurrentWeek(long millis, float tz, int timeStep) {
		// The day is taken from the calendar without any dst shift.
		return weekDay(calendarAt(millis, tz, 0));
	}

	/**
	 * Hours from the midnight that starts the given week day (1 = Monday) to millis, taking the
	 * first such day at or before millis: 23:30 on that day gives 23.5, 07:00 the next morning 31.0.
	 * So a night plots as one rising range on the week chart.
	 */
	public static double getHoursByTime(long millis, int weekDay, float tz, int timeStep) {
		Calendar c = calendarAt(millis, tz, 0);
		// days counts back to the chosen week day: at 07:00 on a Tuesday with weekDay 1 it is (2 -
		// 1 + 7) % 7 = 1, so the result is 24 + 7 = 31.0.
		int days = (weekDay(c) - weekDay + 7) % 7;
		return days * 24 + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0
				+ c.get(Calendar.SECOND) / 3600.0;
	}

	/**
	 * Texts of a week: [0] its Monday with the year ("Nov 2, 2015"), [1] the label of its days
	 * ("Nov 2 - Nov 8").
	 */
	public static String[] getWeekInfo(Context context, int year, int week) {
		Locale locale = context.getResources().getConfiguration().locale;
		Calendar c = getCalendar(PHONE_ZONE);
		c.clear();
		// setWeekDate follows the week rules of getCalendar, so week numbers match those of
		// CurrentWeek and GetWeeksInYear.
		c.setWeekDate(year, week, Calendar.MONDAY);
		Date first = c.getTime();
		// Six days after the Monday is that week's Sunday; add rolls over into the next month or
		// year when needed.
		c.add(Calendar.DAY_OF_MONTH, 6);
		Date last = c.getTime();
		// getBestDateTimePattern orders the requested fields and sets their punctuation for the
		// locale, so one skeleton suits every language.
		SimpleDateFormat withYear = new SimpleDateFormat(
				android.text.format.DateFormat.getBestDateTimePattern(locale, "yMMMd"), locale);
		SimpleDateFormat dayMonth = new SimpleDateFormat(
				android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
		return new String[] { withYear.format(first), dayMonth.format(first) + " - " + dayMonth.format(last) };
	}

	/** Short name of the month (0 = January) in the language of the context ("Nov"). */
	public static String getMonthName(Context context, int month0) {
		Locale locale = context.getResources().getConfiguration().locale;
		// There is no range check: a negative month0 throws ArrayIndexOutOfBoundsException.
		return DateFormatSymbols.getInstance(locale).getShortMonths()[month0];
	}

	/** Name of the month (1 = January) in the phone's language ("November"). */
	public static String getMonth(int month1) {
		// month1 is shifted to the 0-based array; this uses the default locale, unlike
		// getMonthName.
		return DateFormatSymbols.getInstance().getMonths()[month1 - 1];
	}

	/** Date of the time seconds in zone tz, in the phone's medium date format ("Nov 7, 2015"). */
	public static String getDayInfoBySecond(int seconds, float tz) {
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Only the zone is taken from getCalendar, so the date is read in the fixed offset or the
		// phone's zone, with no dst adjustment.
		format.setTimeZone(getCalendar(tz).getTimeZone());
		return format.format(new Date(second2Millis(seconds)));
	}
}
