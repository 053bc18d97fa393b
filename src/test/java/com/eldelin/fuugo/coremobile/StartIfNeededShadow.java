package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric records no startActivityIfNeeded (BaseActivity.openMovie, openShow, openPlaylist,
 * openProduct): this keeps the intents, for the browsing tests to open what the app started.
 * Installed for every test in robolectric.properties, so that all sandboxes share one shadow map.
 */
@Implements(Activity.class)
public class StartIfNeededShadow extends ShadowActivity {

	/** The intents given to startActivityIfNeeded, oldest first; HomePageTest.start clears it */
	static final Deque<Intent> started = new ArrayDeque<>();

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		started.add(intent);
		return true;
	}
}
