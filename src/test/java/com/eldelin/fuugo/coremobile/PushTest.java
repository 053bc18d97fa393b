/*
 * Checks push messaging end to end: with a fake Play Services package installed, the app registers
 * with GCM, and the test waits until the sign-in stub and the app's "gcm_prefs" hold the same
 * registration id. It then broadcasts a GCM receive intent, takes the service the receiver starts,
 * runs it by hand, and reads the notification it posts.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.eldelin.fuugo.core.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.Csm;

/** Push messages: the app registers with GCM and the sign-in service; a pushed message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

	@Test
	public void registersAndNotifiesPushedMessages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A package named for Play Services is installed in the shadow package manager, so the app
		// finds it present.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		AppRun.start();
		// String.valueOf turns a null ANDROID_ID into "null", so the lookup below never uses a
		// null key.
		String device = String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
		// Both sides must hold a registration; the empty default counts as none stored yet.
		AppRun.runUntil(() -> Csm.registrations.containsKey(device)
				&& !app.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
		assertEquals(app.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE).getString("registration_id", ""), Csm.registrations.get(device));

		// The category carries the app's package name, with the title and message as extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "Tonight").putExtra("message", "The final starts at 20:00"));
		// Idling runs the receiver, which starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric records the started service without running it, so the test builds it and
		// calls handleIntent itself.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Tonight", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The final starts at 20:00", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens SplashActivity.
		assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
