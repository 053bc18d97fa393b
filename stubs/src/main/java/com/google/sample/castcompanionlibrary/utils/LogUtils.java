// Stand-in for the Cast Companion Library's LogUtils (error logging).
package com.google.sample.castcompanionlibrary.utils;

import android.util.Log;

public final class LogUtils {
	public static void LOGE(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
	}
}
