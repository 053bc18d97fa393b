/*
 * Holds a tag string with a per-instance verbosity and a static shared log level; instances come
 * only from create.
 */
package com.caltelix.player.state;

final public class LogTag {
	public final String tag;
	public int verbosity = Verbosity.HIGH;

	public final static class Verbosity {
		public final static int HIGH   = 5;
		public final static int MEDIUM = 2;
	}

	public static int logLevel = Verbosity.MEDIUM;

	private LogTag(final String tag) {
		// In debug mode, both levels become MEDIUM.
		if (Config.debug) {
			logLevel = Verbosity.MEDIUM;
			verbosity = Verbosity.MEDIUM;
		}
		this.tag = tag;
	}

	public static LogTag create(String tag) {
		return new LogTag(tag);
	}

}
