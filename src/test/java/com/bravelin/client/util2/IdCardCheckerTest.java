/*
 * Feeds IdCardChecker.validate one number per rule and expects the matching Chinese reason, so
 * each check fires on its own: length, digits before the last place, area code, real calendar
 * date, date range, then check digit, with a lowercase x taken.
 */
package com.bravelin.client.util2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The id-card rule the passenger forms refuse a number by. */
public class IdCardCheckerTest {

	@Test
	public void refusesEachFaultWithItsReasonAndTakesALowerCaseX() {
		assertEquals("", IdCardChecker.validate("31010419851212004x"));
		assertEquals("身份证号码长度应该为18位", IdCardChecker.validate("11010119900307451"));
		assertEquals("身份证号码除最后一位外，都应为数字", IdCardChecker.validate("1101011990030745A4"));
		assertEquals("身份证地区编码错误", IdCardChecker.validate("990101199003074514"));
		assertEquals("身份证生日无效", IdCardChecker.validate("110101199002301234"));
		assertEquals("身份证生日不在有效范围", IdCardChecker.validate("110101209901011234"));
		assertEquals("身份证无效，不是合法的身份证号码", IdCardChecker.validate("110101199003074510"));
	}
}
