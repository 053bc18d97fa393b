/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the 20-byte digest as 40 lower-case hex
 * characters.
 */
package com.eldelin.fuugo.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text (UTF-8) as lower-case hex.
 */
public final class Hashing {

	public static String hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
			// For a byte, %02x prints two digits even when it is negative, e.g. -1 becomes ff and
			// 10 becomes 0a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
