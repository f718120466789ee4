/*
 * Pins the util2 helpers to fixed inputs and outputs: mobile-number checks, decimal arithmetic for
 * prices, date parsing and day counting, and the spacing and masking of phone, id and bank card
 * numbers.
 */
package com.bravelin.client.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that prices, phone numbers, dates and id cards on the order and login screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class Util2RulesTest {

	@Test
	public void mobileNumbersNeedElevenDigitsWithAKnownPrefix() {
		assertTrue(PhoneValidator.isMobileNumber("13912345678"));
		// Same length as the accepted number above, so only the 12 prefix can cause this refusal.
		assertFalse(PhoneValidator.isMobileNumber("12912345678"));
		assertFalse(PhoneValidator.isMobileNumber("1391234567"));
	}

	@Test
	public void pricesAddAndMultiplyWithoutBinaryRoundingErrors() {
		// A delta of 0 demands exact equality, which plain double addition of 0.1 and 0.2 would
		// miss.
		assertEquals(0.3, PreciseMath.add(0.1, 0.2), 0);
		assertEquals(37.5, PreciseMath.multiply("12.5", "3"), 0);
		// 1 divided by 3 kept to two places gives 0.33.
		assertEquals(0.33, PreciseMath.divide(1, 3, 2), 0);
	}

	@Test
	public void datesParseShiftAndCountWholeDays() throws Exception {
		Date d = DateFormatter.parseDate("2026-12-30", "yyyy-MM-dd");
		// Three days from 30 December crosses into the next year, checking the month and year
		// rollover.
		assertEquals("2027-01-02", DateFormatter.formatDate(DateFormatter.addDays(d, 3), "yyyy-MM-dd"));
		assertEquals(3, DateFormatter.daysBetween(d, DateFormatter.addDays(d, 3)));
		assertEquals("12月30日", DateFormatter.reformatDate("2026-12-30", "yyyy-MM-dd", "MM月dd日"));
		// An empty string gives null rather than throwing.
		assertNull(DateFormatter.parseDate("", "yyyy-MM-dd"));
	}

	@Test
	public void cardsAndPhonesAreGroupedAndMasked() {
		assertEquals("139 1234 5678", FormatUtils.formatMobileNumber("13912345678"));
		assertEquals("110101********1234", FormatUtils.maskIdCard("110101199001011234"));
		// Padding spaces are dropped before masking, so this gives the same result as the line
		// above.
		assertEquals("110101********1234", FormatUtils.maskIdCard(" 110101199001011234 "));
		assertEquals("110101 1990 0101 1234", FormatUtils.formatIdCard(" 110101199001011234 "));
		// Existing spaces are dropped and the digits regrouped as 6, 4, 4 and the rest.
		assertEquals("123456 7890 1234 56", FormatUtils.formatBankCard("1234 5678 9012 3456"));
	}
}
