package com.eldelin.fuugo.utils;

import java.util.Date;

/**
 * The clock and where a time window stands against it.
 */
public final class TimeUtils {

	public enum TimeState {
		BEFORE,
		NOW,
		AFTER
	}

	public static Date getNow() {
		return new Date(ServerTime.now());
	}

	/**
	 * NOW while start <= now < end; a null bound leaves that side of the window open.
	 */
	public static TimeState getTimeState(Date start, Date end) {
		Date now = getNow();
		if (start != null && now.before(start)) {
			return TimeState.BEFORE;
		}
		if (end != null && !now.before(end)) {
			return TimeState.AFTER;
		}
		return TimeState.NOW;
	}
}
