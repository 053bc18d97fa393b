/*
 * Process-wide static settings: debug and enabled flags and a default threshold of 10000.0.
 */
package com.caltelix.player.state;

final public class Config {

    public static boolean debug = false;
    public static boolean enabled = true;
    /**
     * Sets logLevel to MEDIUM whatever the argument is.
     */
    public static void setDebug(boolean debug) {
        Config.debug = debug;
        LogTag.logLevel = LogTag.Verbosity.MEDIUM;
    }

    public static final Double defaultThreshold = 10000.0;

}
