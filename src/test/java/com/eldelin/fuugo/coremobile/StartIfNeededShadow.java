package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's activities do not record startActivityIfNeeded (BaseActivity.openMovie, openShow,
 * openPlaylist): the activity is started as the platform would, through startActivityForResult.
 * Installed for every test in robolectric.properties, so that all sandboxes share one shadow map.
 */
@Implements(Activity.class)
public class StartIfNeededShadow extends ShadowActivity {
	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		realActivity.startActivityForResult(intent, requestCode, options);
		return true;
	}
}
