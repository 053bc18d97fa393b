/*
 * Keeps one Typeface per asset file name for the whole process, creating each on first request.
 */
package com.eldelin.fuugo.core.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Font files from the assets, loaded once per name.
 */
public final class TypefaceLoader {
	private static final Hashtable<String, Typeface> cache = new Hashtable<>();

	/**
	 * Synchronized, so two threads asking for the same uncached name cannot both create and store
	 * it.
	 */
	public static synchronized Typeface load(Context context, String fontFileName) {
		Typeface typeface = cache.get(fontFileName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
			cache.put(fontFileName, typeface);
		}
		return typeface;
	}
}
