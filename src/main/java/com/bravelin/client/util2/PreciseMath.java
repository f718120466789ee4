/*
 * Decimal arithmetic on doubles: double arguments go through Double.toString into BigDecimal, so
 * 0.1 + 0.2 yields 0.3 instead of 0.30000000000000004, and the exact result is turned back into a
 * double.
 */
package com.bravelin.client.util2;

import java.math.BigDecimal;

public class PreciseMath {
	public static double add(double value1, double value2){
		return add(Double.toString(value1), Double.toString(value2));
	}
	public static double add(double value1, String value2){
		return add(Double.toString(value1), value2);
	}
	public static double add(String value1, String value2){
		// Strings that aren't numbers, and NaN or infinite doubles, throw NumberFormatException.
		BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        return v1.add(v2).doubleValue();
	}
	public static double subtract(double value1, double value2){
		return subtract(Double.toString(value1), Double.toString(value2));
	}
	public static double subtract(String value1, String value2){
		BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        return v1.subtract(v2).doubleValue();
	}
	public static double multiply(String value1, String value2){
		BigDecimal v1 = new BigDecimal(value1);
        BigDecimal v2 = new BigDecimal(value2);
        return v1.multiply(v2).doubleValue();
	}
	public static double divide(double value1, double value2){
		return divide(value1, value2, 10);
	}
	public static double divide(double value1, double value2, int scale) {
	if (scale < 0) {
        throw new IllegalArgumentException("The scale must be a positive integer or zero");
    }
		BigDecimal b1 = new BigDecimal(Double.toString(value1));
	    BigDecimal b2 = new BigDecimal(Double.toString(value2));
	    // Rounds the quotient half-up to scale decimal places, e.g. 2 / 3 at scale 2 is 0.67; a
	    // zero divisor throws ArithmeticException.
	    return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
