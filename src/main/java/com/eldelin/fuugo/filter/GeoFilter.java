/*
 * Decides whether a JSON item may be shown in the country set through setCountry, using the item's
 * geolocation object with its allowed and disallowed strings. The country is shared static state,
 * so every call to isAllowed uses whichever value was set last, and until one is set every item
 * passes.
 */
package com.eldelin.fuugo.filter;

import org.json.JSONObject;

public final class GeoFilter {

    private static String country = null;

    public static void setCountry(final String country) {
        GeoFilter.country = country;
    }

    public static boolean isAllowed(final JSONObject object) {

        boolean isAllowed = true;

        // Items without a geolocation key pass. A geolocation value that is not an object reads as
        // empty strings through JsonHelper.
        if (country != null && object.has("geolocation")) {

            final JSONObject geolocationObject = JsonHelper.getObject(object, "geolocation");
            final String allowed = JsonHelper.getString(geolocationObject, "allowed");
            final String disallowed = JsonHelper.getString(geolocationObject, "disallowed");

            // Matching is plain substring containment on the raw text, so with disallowed "SE,NO"
            // and country NO the item is blocked. The word all acts as a wildcard on either side.
            if (allowed.equals("all") && ! disallowed.equals("all")) {

                if (disallowed.contains(country)) {
                    isAllowed = false;
                }

                if (! isAllowed) {
                    new StringBuilder()
                            .append("isAllowed() - geolocation restricted: ")
                            .append(JsonHelper.getString(object, "title"))
                            .append(" (country=").append(country).append(", allowed=all")
                            .append(", disallowed=").append(disallowed).append(")");
                }

            } else if (! allowed.equals("all") && disallowed.equals("all")) {

                // Only listed countries pass here: allowed "DK,FI" with country SE gives false.
                isAllowed = allowed.contains(country);

                if (! isAllowed) {

                    new StringBuilder()
                            .append("isAllowed() - geolocation restricted: ")
                            .append(JsonHelper.getString(object, "title"))
                            .append(" (country=").append(country).append(", allowed=")
                            .append(allowed).append(", disallowed=all)");
                }

            } else if (! allowed.equals("all") && ! disallowed.equals("all")) {

                // When both sides are explicit lists, an allowed match wins even if the country is
                // also disallowed, and a country on neither list stays allowed. Both set to all
                // falls through every branch as allowed.
                if (allowed.contains(country) && ! disallowed.contains(country)) {
                    // okey
                } else if (allowed.contains(country)) {
                    // okey
                } else if (disallowed.contains(country)) {

                    new StringBuilder()
                            .append("isAllowed() - geolocation restricted: ")
                            .append(JsonHelper.getString(object, "title"))
                            .append(" (country=").append(country).append(", allowed=")
                            .append(allowed).append(", disallowed=")
                            .append(disallowed).append(")");

                    isAllowed = false;
                }
            }
        }

        return isAllowed;
    }
}
