/*
 * Maps null, empty or whitespace-only strings to "Unset" and returns any other string unchanged,
 * untrimmed, so " a " stays " a ".
 */
package com.caltelix.player.state;

final public class StringUtils {

    static StringUtils instance = new StringUtils();

    public static String defaultIfBlank(String str) {
        boolean isBlank = (str == null || str.trim().equals(""));
        return  isBlank ? "Unset":str;
    }
}
