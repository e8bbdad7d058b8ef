/*
 * Checks TimeUtill's week and month arithmetic on instants built by seconds, which turns a local
 * wall time in a whole-hour zone into epoch seconds. The night's start and end must fall into the
 * right week when that week crosses a year end. The zone must decide the day. The week chart's
 * hour offsets must run on past 24 for the morning after. A month step must clamp to the target
 * month's length and carry across the year end.
 */
package com.drarono.eonreston.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The week and month arithmetic that files nights into the week and month reports. */
public class TimeUtillTest {

	/** Seconds since 1970 of a local time in a zone of whole hours. */
	private static int seconds(int year, int month1, int day, int hour, int minute, int tzHours) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month1 - 1, day, hour, minute);
		// The wall time is computed as if in UTC and the zone's offset is then taken off, so 23:30
		// at UTC+8 is 15:30 UTC.
		return (int) (c.getTimeInMillis() / 1000) - tzHours * 3600;
	}

	@Test
	public void weekAcrossTheYearEnd() {
		// a night from Sunday 29 December 2024, 23:30, to Monday 30 December, 07:00, at UTC+8
		int start = seconds(2024, 12, 29, 23, 30, 8);
		int end = seconds(2024, 12, 30, 7, 0, 8);
		// {year, month, week, day, week's year}: the Sunday closes week 52 of 2024, the Monday opens week 1 of 2025
		assertArrayEquals(new short[] { 2024, 12, 52, 29, 2024 }, TimeUtill.getSleepTimeInfo(start, 8));
		assertArrayEquals(new short[] { 2024, 12, 1, 30, 2025 }, TimeUtill.getSleepTimeInfo(end, 8));
		// the night's zone, not UTC, decides the day: at UTC the end still falls on the Sunday
		assertEquals(29, TimeUtill.getSleepTimeInfo(end, 0)[3]);
		// the week chart plots the night as one range from its start day (7 = Sunday)
		assertEquals(7, TimeUtill.getCurrentWeek(start * 1000L, 8, 60));
		// Hours are counted from midnight of the start day. 23:30 gives 23.5, and 07:00 the next
		// morning gives 24 + 7 = 31.0.
		assertEquals(23.5, TimeUtill.getHoursByTime(start * 1000L, 7, 8, 60), 1e-9);
		assertEquals(31.0, TimeUtill.getHoursByTime(end * 1000L, 7, 8, 60), 1e-9);
		// stepping back from week 1 of 2021 lands on week 53 of 2020, which holds 2 January 2021
		assertEquals(53, TimeUtill.GetWeeksInYear(2020));
		assertEquals(52, TimeUtill.GetWeeksInYear(2021));
		assertArrayEquals(new short[] { 2021, 1, 53, 2, 2020 }, TimeUtill.getSleepTimeInfo(seconds(2021, 1, 2, 23, 0, 8), 8));
	}

	@Test
	public void monthStepKeepsWithinTheMonthsLength() {
		// from 31 January 2024 one month on: no 31 February, the month's last day, 29 in a leap year
		long jan31 = seconds(2024, 1, 31, 12, 0, 8) * 1000L;
		// Result months are read as year * 100 + month, so 202402 is February of that year.
		long feb = TimeUtill.MonthAdd(jan31, 1, 8, 0);
		assertEquals(202402, TimeUtill.Second2Month(TimeUtill.Millis2Second(feb), 8, 0));
		// The clamped day is the leap February's 29.
		assertEquals(29, TimeUtill.getMontyDayByTime(feb, 8, 0));
		// and one month back crosses the year end
		assertEquals(202312, TimeUtill.Second2Month(TimeUtill.Millis2Second(TimeUtill.MonthAdd(jan31, -1, 8, 0)), 8, 0));
	}
}
