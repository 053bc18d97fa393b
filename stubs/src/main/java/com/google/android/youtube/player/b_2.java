// Stand-in for the YouTube Android Player API's initialization result (obfuscated name b_2, as the app calls it).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class b_2 {
	static final String SERVICE_MISSING = "SERVICE_MISSING";
	static final String YOUTUBE_APP = "com.google.android.youtube";

	private final String reason;

	b_2(String reason) {
		this.reason = reason;
	}

	/** Whether the user can mend the failure: a missing YouTube app can be installed. */
	public boolean a() {
		return SERVICE_MISSING.equals(reason);
	}

	/** The dialog that helps the user mend the failure: it offers the YouTube app from the store. */
	public Dialog a(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage("This video needs the YouTube app, which is missing on this device.")
				.setPositiveButton("Get YouTube", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YOUTUBE_APP)));
					}
				})
				.create();
	}

	@Override
	public String toString() {
		return reason;
	}
}
