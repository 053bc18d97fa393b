/*
 * Wraps org.json reads and writes so that no JSONException reaches the caller. Writers catch it
 * and print the stack trace. Readers return a fixed default when the key is missing or the value
 * cannot be read as the requested type, so a default cannot be told apart from a stored value
 * equal to it.
 */
package com.eldelin.fuugo.filter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {

    public static void putString(final JSONObject root, final String path, final String value) {
        try {
            root.put(path, value);
        } catch (JSONException exception) {
            new StringBuilder()
                    .append("add() - ERROR - failed to write JSON: ")
                    .append(path).append(", ").append(value);
            exception.printStackTrace();
        }
    }

    public static void putInt(final JSONObject root, final String path, final String value) {
        try {
            root.put(path, value);
        } catch (JSONException exception) {
            new StringBuilder()
                    .append("addInt() - ERROR - failed to write JSON: ")
                    .append(path).append(", ").append(value);
            exception.printStackTrace();
        }
    }

    /**
     * Boolean.parseBoolean gives true only for the text true in any letter case; null or any other
     * text is written as false.
     */
    public static void putBoolean(final JSONObject root, final String path, final String value) {
        try {
            root.put(path, Boolean.parseBoolean(value));
        } catch (JSONException exception) {
            new StringBuilder()
                    .append("addBoolean() - ERROR - failed to write JSON: ")
                    .append(path).append(", ").append(value);
            exception.printStackTrace();
        }
    }

    public static void putObject(final JSONObject root, final String path, final JSONObject object) {
        try {
            root.put(path, object);
        } catch (JSONException exception) {
            new StringBuilder()
                    .append("addObject() - ERROR - failed to write JSON: ")
                    .append(path).append(", ").append(object);
            exception.printStackTrace();
        }
    }

    public static void putArray(final JSONObject root, final String path, final JSONArray array) {
        try {
            root.put(path, array);
        } catch (JSONException exception) {
            new StringBuilder()
                    .append("addArray() - ERROR - failed to write JSON: ")
                    .append(path).append(", ").append(array);
            exception.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the key is absent or its value is not readable as a string.
     */
    public static String getString(final JSONObject object, final String path) {
        String value = "";

        try {
            value = object.getString(path);
        } catch (JSONException exception) {
            // keep the default
        }

        return value;
    }

    /**
     * Returns -1 on failure, which callers cannot tell apart from a stored -1.
     */
    public static int getInt(final JSONObject object, final String path) {
        int value = -1;

        try {
            value = object.getInt(path);
        } catch (JSONException exception) {
            // keep the default
        }

        return value;
    }

    /**
     * Defaults to true rather than false, so a missing flag reads as set.
     */
    public static boolean getBoolean(final JSONObject object, final String path) {
        boolean value = true;

        try {
            value = object.getBoolean(path);
        } catch (JSONException exception) {
            // keep the default
        }

        return value;
    }

    /**
     * A missing or non-object value yields a new empty JSONObject, so chained reads on the result
     * fall back to their own defaults instead of failing.
     */
    public static JSONObject getObject(final JSONObject root, final String path) {
        JSONObject result;

        try {
            result = root.getJSONObject(path);
        } catch (JSONException exception) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Same fallback as getObject, with a fresh empty JSONArray that a loop walks zero times.
     */
    public static JSONArray getArray(final JSONObject root, final String path) {
        JSONArray result;

        try {
            result = root.getJSONArray(path);
        } catch (JSONException exception) {
            result = new JSONArray();
        }

        return result;
    }

    /**
     * An index outside the array, or an element that is not an object, gives an empty JSONObject.
     */
    public static JSONObject getObjectAt(final JSONArray array, final int index) {
        JSONObject result;

        try {
            result = array.getJSONObject(index);
        } catch (JSONException exception) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Reads the key from element 0 only; an empty array or a first element without the key gives
     * an empty string.
     */
    public static String getStringFromFirst(final JSONArray array, final String path) {
        String value = "";

        try {
            value = array.getJSONObject(0).getString(path);
        } catch (JSONException exception) {
            // keep the default
        }

        return value;
    }
}
