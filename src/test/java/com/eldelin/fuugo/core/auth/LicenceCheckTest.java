/*
 * Checks that two ways of authorizing the device, an activation code typed into an input dialog
 * and a network authorizer built from string resources, both report a refusal from the backend and
 * leave the "authorized" preference unset. Each test hands the checker a callback that writes its
 * answer into a one-slot array. It then polls that array with await, which keeps running the main
 * looper so that answers posted there arrive.
 */
package com.eldelin.fuugo.core.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.core.ui.dialogs.InputDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** The device checks against their licence server stand-in, which refuses every device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceCheckTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		// Started once before any test, because both checkers contact it.
		Backend.start();
	}

	/**
	 * Checks the slot before each round, so an answer that is already there returns at once;
	 * otherwise it idles the main looper and sleeps 10 ms, for up to 10 s of real time.
	 */
	static Object await(Object[] box) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; box[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no answer", box[0]);
		return box[0];
	}

	/**
	 * A refusal is stored as Boolean false, while a cancel or a network error is stored as a
	 * String, so assertEquals(false, ...) passes only for a real refusal.
	 */
	static AuthCallback into(final Object[] box) {
		return new AuthCallback() {
			@Override
			public void onResult(boolean authorized) {
				box[0] = authorized;
			}

			@Override
			public void onCancelled() {
				box[0] = "cancelled";
			}

			@Override
			public void onNetworkError() {
				box[0] = "network";
			}
		};
	}

	@Test
	public void activationCodeIsRefused() throws Exception {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		Object[] box = new Object[1];
		new ActivationChecker(LoginKey.createDefault(activity).deviceValidatorUrl).authenticate(activity, into(box));
		// Runs the pending fragment transaction; without it findFragmentByTag would not yet see
		// the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		InputDialog dialog = (InputDialog) activity.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.input.dialog");
		((EditText) dialog.getView().findViewById(R.id.dialog_text_input)).setText("4711-0815");
		dialog.getView().findViewById(R.id.okButton).performClick();
		assertEquals(false, await(box));
		// The default of false means a missing key also passes; the check fails only if the
		// refusal stored true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("authorized", false));
	}

	@Test
	public void macWhitelistIsRefused() throws Exception {
		Application app = org.robolectric.RuntimeEnvironment.getApplication();
		Object[] box = new Object[1];
		new NetworkAuthorizer(app.getString(R.string.arg_mac_authorizator_server), app.getString(R.string.arg_mac_authorizator_access_token),
				app.getString(R.string.arg_mac_authorizator_restricted_token)).authorize(app, into(box));
		assertEquals(false, await(box));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("authorized", false));
	}
}
