// Stand-in for the YouTube Android Player API's initialization result (obfuscated name b_2, as the app calls it).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class b_2 {
	private final String reason;

	b_2(String reason) {
		this.reason = reason;
	}

	/** Whether the user can mend the failure (installing or updating the YouTube app). */
	public boolean a() {
		return false;
	}

	/** The dialog that helps the user mend the failure. */
	public Dialog a(Activity activity) {
		return new AlertDialog.Builder(activity).setMessage(reason).create();
	}

	@Override
	public String toString() {
		return reason;
	}
}
