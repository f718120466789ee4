/*
 * Splits the raw pay answer into resultStatus, memo and result by finding each key's braced part.
 * The constructor does one lookup per key.
 */
package com.bravelin.client.pay;

/**
 * The answer of the Alipay SDK's pay call, in its form
 * resultStatus={9000};memo={...};result={...}. A part that is missing reads as null.
 */
public class AlipayResult {

	private String resultStatus;
	private String result;
	private String memo;

	public AlipayResult(String rawResult) {
		resultStatus = valueOf(rawResult, "resultStatus");
		memo = valueOf(rawResult, "memo");
		result = valueOf(rawResult, "result");
	}

	/**
	 * The text between "key={" and the "}" that ends the part: the first "};" after it, or the
	 * last "}" for the final part.
	 */
	private static String valueOf(String raw, String key) {
		String prefix = key + "={";
		int start;
		// A key at the very start has no semicolon before it. Anywhere else, the key is looked up
		// as ";key={" so that the match starts on a part boundary.
		if (raw.startsWith(prefix)) {
			start = prefix.length();
		} else {
			int part = raw.indexOf(";" + prefix);
			if (part < 0) {
				return null;
			}
			// For example, with raw "resultStatus={9000};memo={};result={ok}" and key result: part
			// is 27 and start is 27 + 1 + 8 = 36. There is no "};" after that, so end is
			// lastIndexOf("}") = 38, and the value is "ok".
			start = part + 1 + prefix.length();
		}
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf("}");
		}
		// The empty part "memo={}" gives "" because "};" is found right at start. end < start
		// happens when no closing brace follows the key, for example a trailing "key={".
		return end < start ? null : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
