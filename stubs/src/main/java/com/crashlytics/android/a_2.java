// Stand-in for the Crashlytics crash reporter, under the obfuscated name the app calls: keeps the user id, reports nothing.
package com.crashlytics.android;

public final class a_2 {
	static String userIdentifier;

	/** Names the user that later crash reports belong to. */
	public static void a(String userIdentifier) {
		a_2.userIdentifier = userIdentifier;
	}
}
