// Stand-in for the Cast Companion Library's Utils (the preference helper the app calls).
package com.google.sample.castcompanionlibrary.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public final class Utils {
	public static void saveFloatToPreference(Context context, String key, float value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
	}
}
