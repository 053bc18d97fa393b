/*
 * generateId and next both hand out a fresh view id from View.generateViewId. isDebuggable reports
 * whether a debugger is attached right now. getActionBarHeight reads the theme's action bar size
 * in pixels.
 */
package com.eldelin.fuugo.utils;

import android.content.Context;
import android.os.Debug;
import android.util.TypedValue;
import android.view.View;

/**
 * View ids made at run time, and facts about the running app.
 */
public final class IdGenerator {

	public static int generateId() {
		return View.generateViewId();
	}

	public static int next() {
		return View.generateViewId();
	}

	public static boolean isDebuggable() {
		return Debug.isDebuggerConnected();
	}

	public static int getActionBarHeight(Context context) {
		TypedValue value = new TypedValue();
		// Resolves the theme attribute to a pixel size for this display; a theme without it gives
		// 0.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
