/*
 * Tells whether a path names an asset that can be opened.
 */
package com.eldelin.fuugo.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks up files among the app's assets.
 */
public final class AssetUtils {

	public static boolean exists(Context context, String path) {
		// Try-with-resources closes the stream at once. Any IOException, such as for a missing
		// file, gives false.
		try (InputStream in = context.getAssets().open(path)) {
			return true;
		} catch (IOException exception) {
			return false;
		}
	}
}
