/*
 * Lets an item through only when one of its comma-separated subscription names is in the channel
 * list given to setChannels. Items with no subscription always pass, and so does everything before
 * the first setChannels call.
 */
package com.eldelin.fuugo.filter;

import java.util.Vector;

import org.json.JSONObject;

public final class SubscriptionFilter {

    private static Vector<String> channels = new Vector<>();
    private static boolean enabled = false;

    public static void setChannels(final Vector<String> channels) {
        SubscriptionFilter.channels = channels;
        SubscriptionFilter.enabled = true;
    }

    public static boolean isAllowed(final JSONObject object) {
        boolean isAllowed = true;

        if (enabled && object.has("subscription") && ! JsonHelper.getString(object, "subscription").isEmpty()) {

            isAllowed = false;

            // Entries are compared exactly without trimming, so "a, b" yields " b", which does not
            // match channel b.
            final String[] splitSubscriptions = JsonHelper.getString(object, "subscription").split(",");

            for (final String splitSubscription : splitSubscriptions) {

                if (channels.contains(splitSubscription)) {
                    isAllowed = true;
                    break;
                }
            }
        }

        return isAllowed;
    }
}
