/*
 * encrypt digests the text's bytes once and writes each of the 16 bytes as two hex digits.
 */
package com.bravelin.client.util2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes passwords before they are sent: MD5 of the text's bytes in the given charset, as 32
 * lower-case hex digits.
 */
public class EncryptUtils {

	public static String encrypt(String text, String charset) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so -1 becomes "ff" and not a
				// sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only wraps an exception that should
			// never be thrown.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name becomes an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
