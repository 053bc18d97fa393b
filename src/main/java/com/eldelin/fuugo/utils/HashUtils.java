package com.eldelin.fuugo.utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * The {@link Hashing} digest under the name the device checks use.
 */
public final class HashUtils {

	public static String digest(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return Hashing.hash(text);
	}
}
