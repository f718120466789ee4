/*
 * Null-safe string helpers plus one process-wide cached string.
 */
package com.bravelin.client.util2;

public class PriceUtils {
	public static final String[] EMPTY_UNITS = new String[]{"", "￥", "元", "￥ ", " 元"};
	/**
	 * Static, so shared by every caller.
	 */
	private static String cachedValue = "";
	
	public static String getCachedValue() {
		return cachedValue == null ? "" : cachedValue;
	}
	
	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}
	
	public static String trimToEmpty(String str) {
		return nullToEmpty(str).trim();
	}
	
	/**
	 * Stores only text non-empty after the optional trim; "  " with trim true returns false and
	 * keeps the old value.
	 */
	public static boolean setCachedValue(String newCachedValue, boolean trim) {
		if (newCachedValue != null) {
			if (trim) {
				newCachedValue = newCachedValue.trim();
			}
			if (newCachedValue.length() > 0) {
				cachedValue = newCachedValue;
				return true;
			}
		}
		return false;
	}
}
