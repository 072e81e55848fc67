/*
 * Converts a Gregorian Date to a Persian (Solar Hijri) year, month and day via a Julian Day
 * number. gregorianToJd counts days to the date. jdToPersian places that day in a 2820-year cycle,
 * then uses persianToJd in reverse to find the month and day. monthNames is indexed by month minus
 * 1.
 */
package com.welnorex.storage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PersianCalendar {
	public static String[] monthNames = { "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور" , "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند" };
	static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");

	private static double islamicEpoch = 1948439.5;
	private static double gregorianEpoch = 1721425.5;
	private static double persianEpoch = 1948320.5;

	/**
	 * Floored modulo, whose result takes the sign of b. For example, mod(-1, 2820) = -1 - 2820 ×
	 * (-1) = 2819.
	 */
	private static int mod(double a, double b) {
		return (int) (a - b * Math.floor(a / b));
	}

	private static boolean isLeapYear(int year) {
		// 1900 is not a leap year, while 2000 and 2024 are.
		return year % 4 == 0 && !(year % 100 == 0 && year % 400 != 0);
	}

	private static double gregorianToJd(int year, int month, int day) {
		// month is zero-based, as returned by Calendar.MONTH
		int gMonth = month + 1;
		// Example for 1 January 2000: 1721424.5 + 729635 + 499 - 19 + 4 + 0 + 1 = 2451544.5.
		return (gregorianEpoch - 1) + 365 * (year - 1) + Math.floor((year - 1) / 4) + (-Math.floor((year - 1) / 100)) + Math.floor((year - 1) / 400) + Math.floor((((367 * gMonth) - 362) / 12) + ((gMonth <= 2) ? 0 : (isLeapYear(year) ? -1 : -2)) + day);
	}

	private static double persianToJd(int year, int month, int day) {
		int epbase = year - ((year >= 0) ? 474 : 473);
		int epyear = 474 + mod(epbase, 2820);

		// Months 1 to 6 have 31 days and the rest 30, so month 8 starts 186 + 30 = 216 days in. A
		// 2820-year cycle spans 1029983 days.
		return day + ((month <= 7) ? (31 * (month - 1)) : (30 * (month - 1) + 6)) + Math.floor(((682 * epyear) - 110) / 2816) + (epyear - 1) * 365 + Math.floor(epbase / 2820) * 1029983 + (persianEpoch - 1);
	}

	private static int[] jdToPersian(double jd) {
		jd = Math.floor(jd) + 0.5;

		int year = 0, month = 0, day = 0;
		double depoch = jd - persianToJd(475, 1, 1);
		double cycle = Math.floor(depoch / 1029983);
		double cyear = mod(depoch, 1029983);
		double ycycle = 0;
		// 1029982 is the final day of a cycle, which falls in cycle year 2820.
		if (cyear == 1029982) {
			ycycle = 2820;
		} else {
			double aux1 = Math.floor(cyear / 366);
			double aux2 = mod(cyear, 366);
			ycycle = Math.floor(((2134 * aux1) + (2816 * aux2) + 2815) / 1028522) + aux1 + 1;
		}
		year = (int) (ycycle + (2820 * cycle) + 474);
		// There is no year zero, so non-positive years shift down by one.
		if (year <= 0) {
			year--;
		}
		double yday = (jd - persianToJd(year, 1, 1)) + 1;
		// Day 186 is in month 6 because ceil(186/31) = 6. Day 187 is in month 7 because
		// ceil(181/30) = 7.
		month = (int) ((yday <= 186) ? Math.ceil(yday / 31) : Math.ceil((yday - 6) / 30));
		day = (int) ((jd - persianToJd(year, month, 1)) + 1);

		return new int[] { year, month, day };
	}

	public static int[] toPersian(Date date) {
		// The date fields come from the default time zone, so the same instant can map to
		// different days on different devices.
		Calendar rightNowCal = Calendar.getInstance();
		rightNowCal.setTime(date);
		int year = rightNowCal.get(Calendar.YEAR);
		int month = rightNowCal.get(Calendar.MONTH);
		int day = rightNowCal.get(Calendar.DAY_OF_MONTH);
		return jdToPersian(gregorianToJd(year, month, day));
	}
}
