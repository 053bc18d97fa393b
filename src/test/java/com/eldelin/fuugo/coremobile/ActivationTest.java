/*
 * Runs the app's splash with an ActivationChecker put in place of the app's token authorizer, and
 * enters a code that the backend refuses. The test waits until the backend has seen a new
 * device_validator call and a new input dialog has replaced the first one. It then checks that no
 * activity was started and that authorization was not stored, and that cancelling the second
 * dialog finishes the splash.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.eldelin.fuugo.core.auth.ActivationChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.Backend;
import stubs.backend.Csm;

/** Device activation at the start, with the checkers the app builds: the licence server refuses, the app stays behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationTest {
	static final String INPUT = "com.eldelin.fuugo.core.tag.input.dialog";

	/**
	 * Nothing started after the splash, and the preference is still false (its default when
	 * missing).
	 */
	static void staysOnTheSplash(MobileApplication app) {
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("authorized", false));
	}

	@Test
	public void refusedActivationCodeIsAskedAgain() throws Exception {
		Backend.start();
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		// Set before the splash is built, so the splash uses this checker.
		app.tokenAuthorizer = new ActivationChecker(app.authConfig.loginKey.deviceValidatorUrl);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppRun.runUntil(() -> splash.getSupportFragmentManager().findFragmentByTag(INPUT) != null);
		AppRun.screenshot(splash, "activation-code");
		DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(INPUT);
		((EditText) dialog.getView().findViewById(R.id.dialog_text_input)).setText("4711-0815");
		// The call count is taken before the click, so the wait below only counts device_validator
		// calls made after it.
		int asked = Csm.calls.size();
		dialog.getView().findViewById(R.id.okButton).performClick();
		// refused: the code is asked for again, and the app does not go on
		AppRun.runUntil(() -> Csm.calls.lastIndexOf("device_validator") >= asked
				&& splash.getSupportFragmentManager().findFragmentByTag(INPUT) != null
				&& splash.getSupportFragmentManager().findFragmentByTag(INPUT) != dialog);
		staysOnTheSplash(app);
		// Exit closes the app
		DialogFragment again = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(INPUT);
		again.getView().findViewById(R.id.cancelButton).performClick();
		// Cancelling the repeated dialog finishes the splash instead of leaving it open.
		assertTrue(splash.isFinishing());
	}
}
