/*
 * Converts one Gregorian day to the lunar calendar, once, in the constructor, and answers
 * festival, month, day and solar-term questions from the stored fields. The constructor counts
 * whole days from the first lunar new year in LUNAR_INFO, subtracts whole lunar years and then
 * months, and keeps what is left as the day. Each leap month is counted right after its ordinary
 * month. Festivals are looked up by MMdd keys in two static maps. Solar terms are computed on
 * demand, and only for the two terms that the Gregorian month can hold. Instances do not change
 * after construction and share only read-only static tables.
 */
package com.bravelin.client.util2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Chinese lunar date of a day, with its solar term and festivals. Works for days from
 * 1900-01-31 (lunar 1900, first month, first day) to the end of lunar year 2100.
 */
public class LunarDate {

	/**
	 * One entry per lunar year from 1900: bits 15 to 4 mark the long (30-day) months 1 to 12,
	 * bits 3 to 0 give the leap month (0 for none) and bit 16 marks a long leap month.
	 */
	private static final int[] LUNAR_INFO = {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
			0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
			0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
			0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
			0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
			0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
			0x0a2e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
			0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
			0x0d520, // 2100
	};

	/** Minutes after the 1900 reference instant at which each of the 24 solar terms falls. */
	private static final int[] TERM_MINUTES = {0, 21208, 42467, 63836, 85337, 107014, 128867,
			150921, 173149, 195551, 218072, 240693, 263343, 285989, 308563, 331033, 353350,
			375494, 397447, 419210, 440795, 462224, 483532, 504758};

	/**
	 * Indexed like TERM_MINUTES, two terms per Gregorian month, so month m holds terms 2m-2 and
	 * 2m-1 when counted from 0.
	 */
	private static final String[] TERM_NAMES = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分",
			"清明", "谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露",
			"秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};

	/**
	 * The index is the lunar month minus 1.
	 */
	private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八",
			"九", "十", "冬", "腊"};

	/**
	 * The index is the number minus 1; the entry at index 9 also serves day 10 in "初十".
	 */
	private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九",
			"十"};

	/**
	 * Keys are the MMdd strings built by key().
	 */
	private static final Map<String, String> SOLAR_FESTIVALS = new HashMap<String, String>();
	private static final Map<String, String> LUNAR_FESTIVALS = new HashMap<String, String>();

	static {
		SOLAR_FESTIVALS.put("0101", "元旦");
		SOLAR_FESTIVALS.put("0214", "情人节");
		SOLAR_FESTIVALS.put("0308", "妇女节");
		SOLAR_FESTIVALS.put("0312", "植树节");
		SOLAR_FESTIVALS.put("0501", "劳动节");
		SOLAR_FESTIVALS.put("0504", "青年节");
		SOLAR_FESTIVALS.put("0601", "儿童节");
		SOLAR_FESTIVALS.put("0701", "建党节");
		SOLAR_FESTIVALS.put("0801", "建军节");
		SOLAR_FESTIVALS.put("0910", "教师节");
		SOLAR_FESTIVALS.put("1001", "国庆节");
		SOLAR_FESTIVALS.put("1225", "圣诞节");

		LUNAR_FESTIVALS.put("0101", "春节");
		LUNAR_FESTIVALS.put("0115", "元宵节");
		LUNAR_FESTIVALS.put("0505", "端午节");
		LUNAR_FESTIVALS.put("0707", "七夕");
		LUNAR_FESTIVALS.put("0815", "中秋节");
		LUNAR_FESTIVALS.put("0909", "重阳节");
		LUNAR_FESTIVALS.put("1208", "腊八节");
	}

	/**
	 * Both values divided by this are UTC midnights, so their difference is an exact number of
	 * days, with no daylight saving hour.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final int solarYear;
	private final int solarMonth;
	private final int solarDay;
	/**
	 * Set once by the constructor, from 1 to 12.
	 */
	private int lunarMonth;
	private int lunarDay;
	/**
	 * True when the day falls in the leap month that repeats lunarMonth.
	 */
	private boolean leapMonth;
	/** True on the last day of the twelfth month, the eve of the lunar new year. */
	private boolean newYearEve;

	/**
	 * Converts the calendar day that date falls on in the default time zone.
	 */
	public LunarDate(Date date) {
		// A Calendar in the default zone picks the local calendar day; after these three reads the
		// time of day no longer matters.
		Calendar local = Calendar.getInstance();
		local.setTime(date);
		solarYear = local.get(Calendar.YEAR);
		solarMonth = local.get(Calendar.MONTH) + 1;
		solarDay = local.get(Calendar.DAY_OF_MONTH);

		// Both ends are UTC midnights, so the division gives whole days. The day must not be
		// earlier than the table's first day, so offset starts at zero or more.
		int offset = (int) ((utcMillis(solarYear, solarMonth, solarDay) - utcMillis(1900, 1, 31)) / DAY_MS);
		int year = 1900;
		// Whole lunar years are subtracted here. When the loop ends, offset is the day index
		// within that lunar year, 0 on its new year's day. A day beyond the table's last year runs
		// past the end of LUNAR_INFO and throws ArrayIndexOutOfBoundsException.
		while (offset >= yearDays(year)) {
			offset -= yearDays(year);
			year++;
		}
		// The leap month number of this lunar year, or 0 when it has none.
		int leap = LUNAR_INFO[year - 1900] & 0xf;
		int month = 1;
		boolean inLeap = false;
		while (true) {
			// While inLeap is true the length comes from leapDays; otherwise it comes from the
			// month's own bit.
			int days = inLeap ? leapDays(year) : monthDays(year, month);
			if (offset < days) {
				// Set only on the last day of an ordinary twelfth month, and only in a year whose
				// leap month is not 12.
				newYearEve = month == 12 && !inLeap && leap != 12 && offset == days - 1;
				break;
			}
			offset -= days;
			// After the ordinary month that equals leap, the next pass counts the leap month
			// without moving month on; after the leap month, month advances. With leap 4, the
			// sequence is 1, 2, 3, 4, leap 4, 5 and so on.
			if (!inLeap && month == leap) {
				inLeap = true;
			} else {
				inLeap = false;
				month++;
			}
		}
		lunarMonth = month;
		// offset counts from 0 within the month, so adding 1 gives 1 up to 29 or 30.
		lunarDay = offset + 1;
		leapMonth = inLeap;
	}

	private static long utcMillis(int year, int month, int day) {
		// Working in UTC avoids the default zone's offset and daylight saving. clear() zeroes the
		// time fields, so the result is midnight.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	private static int monthDays(int year, int month) {
		// 0x10000 >> month selects bit 16 - month: month 1 tests bit 15 (0x8000) and month 12
		// tests bit 4 (0x10).
		return (LUNAR_INFO[year - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
	}

	private static int leapDays(int year) {
		// A year without a leap month has 0 leap days, whatever bit 16 holds.
		if ((LUNAR_INFO[year - 1900] & 0xf) == 0) {
			return 0;
		}
		return (LUNAR_INFO[year - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	/**
	 * The twelve ordinary months plus any leap month. For example, 7 long months, 5 short months
	 * and a 29-day leap month give 7*30 + 5*29 + 29 = 384 days.
	 */
	private static int yearDays(int year) {
		int days = leapDays(year);
		for (int month = 1; month <= 12; month++) {
			days += monthDays(year, month);
		}
		return days;
	}

	/** The day of the month (UTC) of solar term n (0 is 小寒) in the given year. */
	private static int termDay(int year, int n) {
		// The year term is scaled and cast to long before the term's minutes are added. The result
		// is then shifted by a fixed reference instant and offset and read back in UTC, and only
		// the day of the month is kept.
		long millis = (long) (31556925974.7 * (year - 1900) + TERM_MINUTES[n] * 60000L)
				+ utcMillis(1900, 1, 6) + (2 * 60 + 5) * 60000L;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	private static String key(int month, int day) {
		// Zero-pads both parts into the MMdd map key; for example month 5, day 4 gives "0504".
		return (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;
	}

	public boolean hasSolarFestival() {
		return SOLAR_FESTIVALS.containsKey(key(solarMonth, solarDay));
	}

	/** The name of the Gregorian festival on this day, or null when there is none. */
	public String getSolarFestival() {
		return SOLAR_FESTIVALS.get(key(solarMonth, solarDay));
	}

	/** Leap months are not told apart here: a caller checks getLunarMonth for "闰". */
	public boolean hasLunarFestival() {
		return newYearEve || LUNAR_FESTIVALS.containsKey(key(lunarMonth, lunarDay));
	}

	/** The name of the lunar festival on this day, or null when there is none. */
	public String getLunarFestival() {
		// The eve check comes first because the eve has no entry in LUNAR_FESTIVALS.
		return newYearEve ? "除夕" : LUNAR_FESTIVALS.get(key(lunarMonth, lunarDay));
	}

	/** The month's name without "月", e.g. "正", "冬", "腊"; a leap month starts with "闰". */
	public String getLunarMonth() {
		// lunarMonth is always 1 to 12 after the constructor, so the index stays in range.
		return (leapMonth ? "闰" : "") + MONTH_NAMES[lunarMonth - 1];
	}

	/** The day's name, "初一" to "三十". */
	public String getLunarDay() {
		// For example, day 3 gives "初三", day 15 gives "十" + DIGITS[4] = "十五", and day 23 gives
		// "廿三".
		if (lunarDay <= 10) {
			return "初" + DIGITS[lunarDay - 1];
		} else if (lunarDay < 20) {
			return "十" + DIGITS[lunarDay - 11];
		} else if (lunarDay == 20) {
			return "二十";
		} else if (lunarDay < 30) {
			return "廿" + DIGITS[lunarDay - 21];
		}
		// Only day 30 reaches this line.
		return "三十";
	}

	/** The solar term that begins on this day, e.g. "清明", or "" when none does. */
	public String getSolarTerm() {
		// Only the two terms of this Gregorian month are tried; for example month 4 checks n = 6
		// and 7, which are "清明" and "谷雨".
		for (int n = (solarMonth - 1) * 2; n < solarMonth * 2; n++) {
			// Only the day of the month is compared, because the loop range already fixes the
			// month.
			if (termDay(solarYear, n) == solarDay) {
				return TERM_NAMES[n];
			}
		}
		return "";
	}
}
