package com.eldelin.fuugo.utils;

/**
 * Process-wide clock set from the server's time: now() runs on from the last server time given.
 */
public final class ServerTime {

	private static long offset = 0L;

	public static void setServerTime(long serverMillis) {
		if (serverMillis > 0) {
			offset = serverMillis - System.currentTimeMillis();
		}
	}

	public static long now() {
		return System.currentTimeMillis() + offset;
	}

	public static String describe() {
		return "ServerTime@offset=" + offset + " ms";
	}
}
