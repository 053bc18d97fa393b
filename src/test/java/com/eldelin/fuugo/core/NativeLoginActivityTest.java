/*
 * Robolectric tests for NativeLoginActivity against the backend started before each test. The
 * activity is launched with the application's configured login key as an intent extra. open()
 * waits until the login button is enabled. logIn fills in the username and password fields and
 * calls the click handler. Each test then waits on the main looper until the activity either
 * finishes or shows an error.
 */
package com.eldelin.fuugo.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** The native login screen against the sign-in stand-in (the configured paywall's login key). */
@RunWith(RobolectricTestRunner.class)
@Config(application = NativeLoginActivityTest.App.class)
public class NativeLoginActivityTest {
	/** CoreApplication as MobileApplication extends it, without the app's own additions */
	public static class App extends CoreApplication {
	}

	private NativeLoginActivity activity;

	/**
	 * Runs queued main-looper tasks every 10 ms until the condition holds or 10 s pass, so
	 * callbacks posted from background requests get delivered; the final check fails the test on a
	 * timeout.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.call());
	}

	@Before
	public void open() throws Exception {
		Backend.start();
		App app = (App) RuntimeEnvironment.getApplication();
		// The login key comes from the test application's authConfig, which CoreApplication sets
		// up.
		Intent intent = new Intent(app, NativeLoginActivity.class).putExtra("com.eldelin.fuugo.core.extras.id.login.key", app.authConfig.loginKey);
		activity = Robolectric.buildActivity(NativeLoginActivity.class, intent).setup().get();
		// Each test starts only once the login button is enabled.
		await(() -> activity.loginButton.isEnabled());
	}

	private void logIn(String username, String password) {
		((EditText) activity.findViewById(R.id.native_login_username)).setText(username);
		((EditText) activity.findViewById(R.id.native_login_password)).setText(password);
		// Calls the click handler directly instead of performing a view click.
		activity.onLoginClick(activity.loginButton);
	}

	@Test
	public void signsInAndReturnsOk() throws Exception {
		logIn("anna", "secret1");
		// A successful sign-in finishes the activity with RESULT_OK and leaves the provider signed
		// in.
		await(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(((App) activity.getApplication()).authConfig.provider.isLoggedIn());
	}

	@Test
	public void wrongPasswordShowsTheServersReason() throws Exception {
		TextView error = (TextView) activity.findViewById(R.id.native_login_error);
		logIn("anna", "guess");
		await(() -> error.getText().length() > 0);
		// The error view shows the refusal text as asserted, and the activity stays open for
		// another try.
		assertEquals("ERROR. INVALID USERNAME OR PASSWORD", error.getText().toString());
		assertFalse(activity.isFinishing());
	}
}
