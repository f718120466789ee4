/*
 * Accepts exactly 11 digits: a 1, then one of 3, 4, 5, 7, 8 or 9, then nine more.
 */
package com.bravelin.client.util2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneValidator {
	
	public static boolean isMobileNumber(String phone) {
		Pattern pattern = Pattern.compile("^1[345789]\\d{9}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

}
