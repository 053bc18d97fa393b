/*
 * Maps page type strings to the same integer codes as ContentTypeMapper.toPageType and parses
 * longs with a -1 fallback.
 */
package com.eldelin.fuugo.filter.parser;

public final class PageTypeParser {

    /**
     * Unknown types and page:landing both give -1, and a null text throws a NullPointerException.
     */
    public static int toPageType(final String text) {
        int value;

        if (text.equals("page:generic")) {
            value = 0;
        } else if (text.equals("page:live")) {
            value = 1;
        } else if (text.equals("page:live2")) {
            value = 2;
        } else if (text.equals("page:catalog")) {
            value = 3;
        } else if (text.equals("page:landing")) {
            value = -1;
        } else {
            value = -1;
        }

        return value;
    }

    /**
     * Null or non-numeric text gives -1 because the NumberFormatException is swallowed.
     */
    public static long parseLong(final String text) {
        long value = -1L;

        try {
            value = Long.parseLong(text);
        } catch (final NumberFormatException exception) {
            // keep the default
        }

        return value;
    }
}
