/*
 * The checks run in a fixed order and stop at the first failure: length, the 17 leading digits,
 * the last character, the region code, the birth date and its range, and finally the check digit.
 * Messages are Chinese text for the user, and an empty string means the number is valid.
 */
package com.bravelin.client.util2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Checks an 18-digit resident ID card number: length and characters, region (province) code,
 * birth date and the ISO 7064 mod 11-2 check digit.
 */
public class IdCardChecker {

	/**
	 * Compared with the first two digits of the number; any other pair fails the region check.
	 */
	private static final List<String> PROVINCES = Arrays.asList("11", "12", "13", "14", "15",
			"21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44",
			"45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81",
			"82", "91");

	/**
	 * The weight of each of the first 17 digits in the check-digit sum.
	 */
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

	/**
	 * Indexed by sum % 11: remainder 0 gives '1', and remainder 2 gives 'X'.
	 */
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * Returns "" for a valid number, otherwise the reason it is not valid. A null card counts as
	 * having the wrong length.
	 */
	public static String validate(String card) {
		if (card == null || card.length() != 18) {
			return "身份证号码长度应该为18位";
		}
		String body = card.substring(0, 17);
		if (!body.matches("\\d{17}")) {
			return "身份证号码除最后一位外，都应为数字";
		}
		// Upper-casing lets a lower-case x pass here and match 'X' in the final comparison.
		char last = Character.toUpperCase(card.charAt(17));
		if (!Character.isDigit(last) && last != 'X') {
			return "身份证号码最后一位应为数字或X";
		}
		if (!PROVINCES.contains(card.substring(0, 2))) {
			return "身份证地区编码错误";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects a date such as 19990230 instead of rolling it over into
		// March.
		format.setLenient(false);
		Date birthday;
		try {
			birthday = format.parse(card.substring(6, 14));
		} catch (ParseException e) {
			return "身份证生日无效";
		}
		// A year before 1900, or a birthday later than now, is out of range.
		if (Integer.parseInt(card.substring(6, 10)) < 1900 || birthday.after(new Date())) {
			return "身份证生日不在有效范围";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (body.charAt(i) - '0') * WEIGHTS[i];
		}
		// For example, a sum of 189 gives 189 % 11 = 2, so the last character must be 'X'.
		if (CHECK_CODES.charAt(sum % 11) != last) {
			return "身份证无效，不是合法的身份证号码";
		}
		return "";
	}
}
