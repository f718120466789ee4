/*
 * Date helpers built on SimpleDateFormat and fixed 24-hour days; parseDate and the Date-returning
 * reformatDate and normalizeDate give null for empty or unparseable text.
 */
package com.bravelin.client.util2;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

	private static String  TAG = DateFormatter.class.getSimpleName();
	
	public static String formatDate(Date date, String pattern){
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.format(date);
		return sdf.format(date);
	}
	
	public static Date parseDate(String date, String pattern){
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date result = null;
		if(!TextUtils.isEmpty(date)){
			try {
				result = sdf.parse(date);
			} catch (ParseException e) {
				Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
			}
		}
		return result;
	}
	
	/**
	 * Round-tripping through one pattern drops what it lacks, e.g. "yyyy-MM-dd" cuts a date to
	 * local midnight.
	 */
	public static Date normalizeDate(Date date, String pattern){
		return reformatDate(date, pattern, pattern);
	}
	
	public static Date reformatDate(Date date, String oldPattern, String newPattern){
		return parseDate(formatDate(date, oldPattern), newPattern);
	}
	
	/**
	 * Unlike parseDate, text that does not fit oldPattern throws ParseException.
	 */
	public static String reformatDate(String date, String oldPattern, String newPattern) throws ParseException {
		return formatDate(new SimpleDateFormat(oldPattern).parse(date), newPattern);
	}
	
	public static Date addDays(Date date, int toAdd){
		Date result = new Date();
		// 24L keeps the product in long so large counts don't overflow int; fixed 24-hour blocks
		// shift the wall-clock hour across daylight-saving changes.
		long time = date.getTime() + toAdd * 24L * 60 * 60 * 1000;
		result.setTime(time);
		return result;
	}
	
	public static int daysBetween(Date fromDate, Date toDate){
		// Integer division truncates toward zero: 36 hours gives 1, and an earlier toDate gives a
		// negative count.
		return (int)((toDate.getTime() - fromDate.getTime()) / (24 * 60 * 60 * 1000));
	}
	
}
