/*
 * Calendar helpers for formatting times, naming weekdays in Chinese and laying out a month by
 * Sunday-based weeks.
 */
package com.bravelin.client.util2;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class CalendarUtils {

	/**
	 * Returns "" for a non-positive time or a formatting failure; a bad pattern throws from the
	 * constructor, outside the try.
	 */
	public static String formatTime(long time, String pattern){
		String res = "";
		if(time > 0){
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			try {
				res = format.format(calendar.getTime());
			} catch (Exception e) {
			}
		}
		return res;
	}
	
	/**
	 * Maps Calendar.SUNDAY (1) through SATURDAY (7); a null context or any other number gives "".
	 */
	public static String getChineseNumeral(Context c, int number){
		String res = "";
		if(c != null){
			switch(number){
			case Calendar.SUNDAY : 
				res = "天";
				break;
			case Calendar.MONDAY : 
				res = "一";
				break;
			case Calendar.TUESDAY : 
				res = "二";
				break;
			case Calendar.WEDNESDAY : 
				res = "三";
				break;
			case Calendar.THURSDAY : 
				res = "四";
				break;
			case Calendar.FRIDAY : 
				res = "五";
				break;
			case Calendar.SATURDAY : 
				res = "六";
				break;
			default : 
				res = "";
				break;
			}
		}
		return res;
	}
	// Week-of-month of the last day of the given date's month
	public static int getWeekOfMonth(Calendar date) {
		Calendar first = Calendar.getInstance();
		first.setTime(date.getTime());
		first.set(Calendar.DAY_OF_MONTH, 1);
		// roll wraps inside the month, so stepping back from day 1 lands on its last day, e.g. 30
		// in April.
		first.roll(Calendar.DAY_OF_MONTH, -1);
		int week = first.get(Calendar.WEEK_OF_MONTH);
		return week;
	}
	// Start of the week that contains the first day of the given date's month
	public static Calendar getWeekStart(Calendar date){
		Calendar first = Calendar.getInstance();
		first.setTime(date.getTime());
		first.set(Calendar.DAY_OF_MONTH, 1);
		int dw = first.get(Calendar.DAY_OF_WEEK);
		// A month starting on Wednesday (DAY_OF_WEEK 4) steps back 3 days to the Sunday.
		first.add(Calendar.DAY_OF_MONTH, 1 - dw);
		return first;
	}
	
	
}
