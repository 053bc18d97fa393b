/*
 * Keeps the active home screen URL and id, and the sets of all known URLs and ids, in the app's
 * default SharedPreferences. The active getters fall back to the static defaults and throw
 * IllegalStateException while the matching default is null. The "all" getters seed their fallback
 * set with the active value, so they carry the same requirement. Each add method reads the whole
 * set, copies it, adds one entry and writes the set back with a blocking commit.
 */
package com.eldelin.fuugo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Stores settings related to user preferences for their home screen.
 */
@Deprecated
public final class HomescreenPrefs {

    /**
     * Fallback values for the active URL and id; assign both before calling any getter, including
     * getAllUrls and getAllIds, which call the active getters.
     */
    public static String defaultHomescreenUrl, defaultHomescreenId;

    public static void addHomescreenUrl(Context c, String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Copies into a new set because the set returned by getStringSet must not be modified; on
        // a first call the copy holds only the active URL, so adding a different url yields two
        // entries.
        Set<String> allUrls = new HashSet<String>();
        allUrls.addAll(getAllUrls(c));
        allUrls.add(url);
        saveStringSet(prefs, "settings.homescreen.url.all", allUrls);
    }

    public static String getActiveUrl(Context c) {
        if (defaultHomescreenUrl == null) {
            throw new IllegalStateException("you must call setInitialHomescreenUrl() first!");
        }
        // Returns defaultHomescreenUrl until setActiveUrl has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("settings.homescreen.active.url", defaultHomescreenUrl);
    }

    public static void setActiveUrl(Context c, String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("settings.homescreen.active.url", url);
        // commit writes to disk before returning; its boolean result is ignored.
        ed.commit();
    }

    public static Set<String> getAllUrls(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        Set<String> activeSet = new HashSet<String>();
        // getActiveUrl runs on every call, even when a stored set exists and this fallback goes
        // unused, so a null default throws here too.
        activeSet.add(getActiveUrl(c)); // add current as a "default"
        return prefs.getStringSet("settings.homescreen.url.all", activeSet);
    }

    public static void addHomescreenId(Context c, String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        Set<String> allIds = new HashSet<String>();
        allIds.addAll(getAllIds(c));
        allIds.add(id);
        saveStringSet(prefs, "settings.homescreen.id.all", allIds);
    }

    public static Set<String> getAllIds(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        Set<String> activeSet = new HashSet<String>();
        activeSet.add(getActiveId(c)); // add current as a "default"
        return prefs.getStringSet("settings.homescreen.id.all", activeSet);
    }

    public static void setActiveId(Context c, String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("settings.homescreen.active.id", id);
        ed.commit();
    }

    public static String getActiveId(Context c) {
        if (defaultHomescreenId == null) {
            throw new IllegalStateException("you must call setInitialHomescreenId() first!");
        }
        return PreferenceManager.getDefaultSharedPreferences(c).getString("settings.homescreen.active.id", defaultHomescreenId);
    }

    private static void saveStringSet(SharedPreferences prefs, String key, Set<String> set) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putStringSet(key, set);
        ed.commit();
    }

    /**
     * Elements come out in the set's iteration order, which for a HashSet is unspecified.
     */
    public static Vector<String> toVector(Set<String> allUrls) {
        Vector<String> result = new Vector<String>();
        for (String url: allUrls) {
            result.add(url);
        }
        return result;
    }

}
