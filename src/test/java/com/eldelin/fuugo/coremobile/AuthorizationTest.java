/*
 * Shows how BaseActivity reacts to each AuthorizationResult: which dialog appears, what its
 * buttons start, the age-PIN lock after three wrong PINs, and re-authentication of an invalid
 * user. startSignedIn signs a user in at the backend and passes the user_info answer to the auth
 * provider before the app starts. Items are then found by title across the home screen, and some
 * answers come from play while others are fed straight into onPostAuthorization. The dialog
 * helpers wait for a tagged fragment and read its texts, click its buttons or dismiss it.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.account.SimplePushMessage;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.Csm;

/** Authorization before playback: what each answer of the account shows the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthorizationTest {
	static final String DIALOG = "com.eldelin.fuugo.core.tag.simple.dialog";

	/** The app as it starts for a user who signed in on an earlier run */
	static BaseActivity startSignedIn(String user) throws Exception {
		// The backend has to be up before the user_info request below.
		Backend.start();
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		// signIn gives an authentication id, and the version-2 user_info answer for it is read as
		// a UTF-8 string.
		String json = new String(new URL(Csm.URL + "/user_info?v=2&authentication_id=" + Csm.signIn(user)).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The provider has to accept this answer, so the app starts as signed in.
		assertTrue(app.authConfig.provider.isAuthorized(app, json));
		return (BaseActivity) AppRun.start();
	}

	/**
	 * Walks every page, section and item in order and returns the address of the first item whose
	 * TITLE matches; if none matches, the test fails.
	 */
	static DataAddress find(BaseActivity page, String title) throws Exception {
		for (Page p : ((MobileApplication) page.getApplication()).getHomeScreenItems()) {
			for (Section section : p.sections) {
				for (Item item : section.getItems()) {
					if (title.equals(item.getMetadata(Item.MetadataKey.TITLE))) {
						return DataAddress.forContentItem(p.getId(), section.getId(), item.getId());
					}
				}
			}
		}
		throw new AssertionError("no item " + title);
	}

	/** The user asks to play the item: the page authorizes it and acts on the answer; returns the answer */
	static AuthorizationResult play(BaseActivity page, DataAddress address) {
		AuthorizationResult[] result = new AuthorizationResult[1];
		// result[0] is set before onPostAuthorization runs, so the wait below can end before any
		// dialog appears; callers wait for the dialog separately.
		page.authorize(page.findMediaItem(address), r -> page.onPostAuthorization(result[0] = r, address, 0));
		AppRun.runUntil(() -> result[0] != null);
		return result[0];
	}

	/** The texts of the dialog with this tag, once it shows */
	static String dialog(BaseActivity page, String tag) {
		AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag(tag) != null);
		StringBuilder texts = new StringBuilder();
		// The texts come out in view order, each followed by '|', so callers check them with
		// contains.
		collect(((DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag)).getView(), texts);
		return texts.toString();
	}

	/**
	 * Depth first: the text of every TextView, including EditTexts, is appended; other ViewGroups
	 * are searched through their children.
	 */
	static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('|');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static void click(BaseActivity page, String tag, int button) {
		((DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(button).performClick();
		AppRun.runUntil(() -> true);
	}

	static void close(BaseActivity page, String tag) {
		((DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
		// Waits until the fragment is removed, so a later lookup by the same tag finds the next
		// dialog and not this one.
		AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag(tag) == null);
	}

	@Test
	public void subscriptionRequiredLeadsToTheShop() throws Exception {
		BaseActivity page = startSignedIn("anna");
		// A free item plays without a dialog.
		assertEquals(AuthorizationResult.FREE, play(page, find(page, "The long night")));
		assertNull(page.getSupportFragmentManager().findFragmentByTag(DIALOG));

		assertEquals(AuthorizationResult.SUBSCRIPTION_REQUIRED, play(page, find(page, "Premium premiere")));
		assertTrue(dialog(page, DIALOG).contains(page.getString(R.string.how_to_subscribe_identified)));
		AppRun.screenshot(page, "auth-subscription-required");
		click(page, DIALOG, R.id.okButton);
		// The OK button of the subscription dialog starts the shop with the provider's
		// authentication id as an extra.
		Intent shop = shadowOf(page).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(((MobileApplication) page.getApplication()).authConfig.provider.getAuthenticationId(), shop.getStringExtra("com.eldelin.fuugo.core.extras.id.public.key"));
	}

	@Test
	public void blockedUserExpiredTrialAndUpdateRequired() throws Exception {
		BaseActivity page = startSignedIn("dan");
		DataAddress address = find(page, "The long night");
		// For this user the same free item comes back geo-blocked.
		assertEquals(AuthorizationResult.GEO_BLOCKED, play(page, address));
		assertTrue(dialog(page, DIALOG).contains("The service is not available in your country."));
		close(page, DIALOG);
		// Fed in directly, without asking the backend, to check the dialog for an expired trial.
		page.onPostAuthorization(AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED, address, 0);
		assertTrue(dialog(page, DIALOG).contains(page.getString(R.string.trial_period_has_ended)));
		close(page, DIALOG);

		// an update-required message, as the version check or a push leaves it, overrides every answer
		MobileApplication app = (MobileApplication) page.getApplication();
		// The message type is read from a resource string; the title and text are what the dialog
		// then shows.
		app.pushNotifier.onMessage(new SimplePushMessage(page.getString(R.string.csm_message_type_update_required), "Update required", "Please update"));
		// The item that was geo-blocked before now gets the update answer.
		assertEquals(AuthorizationResult.APP_UPDATE_REQUIRED, play(page, address));
		assertTrue(dialog(page, DIALOG).contains("Please update"));
		click(page, DIALOG, R.id.okButton);
		// OK opens the store page for the app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(page).getNextStartedActivity().getDataString());
	}

	@Test
	public void agePinAndItsLock() throws Exception {
		BaseActivity page = startSignedIn("ben");
		DataAddress address = find(page, "Sports");
		String input = "com.eldelin.fuugo.core.tag.input.dialog";
		// Three wrong PINs in a row; each shows the invalid-PIN toast and closes the dialog.
		for (int i = 0; i < 3; i++) {
			page.onPostAuthorization(AuthorizationResult.AGE_VERIFICATION_REQUIRED, address, 0);
			dialog(page, input);
			if (i == 0) {
				AppRun.screenshot(page, "auth-age-pin");
			}
			DialogFragment pin = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(input);
			((EditText) pin.getView().findViewById(R.id.dialog_text_input)).setText("1111");
			click(page, input, R.id.okButton);
			assertEquals(page.getString(R.string.content_age_pin_invalid), ShadowToast.getTextOfLatestToast());
			// Waits until this PIN dialog is gone, so the next round finds its new dialog.
			AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag(input) == null);
		}
		// three wrong PINs lock the check: the next verification shows the lock
		MobileApplication app = (MobileApplication) page.getApplication();
		// After three failures the check is called directly, and its answer is passed to the page
		// to see which dialog follows.
		app.sessionHandler.verifyAge(page.findMediaItem(address), new com.eldelin.fuugo.core.account.AgeVerificationCallback() {
			@Override
			public void onResult(AuthorizationResult result) {
				page.onPostAuthorization(result, address, 0);
			}
		});
		assertTrue(dialog(page, DIALOG).contains(page.getString(R.string.content_age_pin_invalid_limit)));
	}

	@Test
	public void invalidUserIsAuthenticatedAgain() throws Exception {
		BaseActivity page = startSignedIn("anna");
		DataAddress address = find(page, "Sports");
		MobileApplication app = (MobileApplication) page.getApplication();
		page.onPostAuthorization(AuthorizationResult.INVALID_USER, address, 0);
		// Re-authentication runs as pending tasks on the page; once they are done, no error dialog
		// should be showing.
		AppRun.runUntil(() -> page.pendingTasks.isEmpty());
		assertNull(page.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.error.dialog"));
		assertTrue(app.authConfig.provider.isReady());
		// a token the sign-in service no longer knows ends in an error
		Csm.signOut(app.authConfig.provider.getDeviceId());
		// The same answer now fails to re-authenticate, which shows the error dialog.
		page.onPostAuthorization(AuthorizationResult.INVALID_USER, address, 0);
		dialog(page, "com.eldelin.fuugo.core.tag.error.dialog");
	}

	@Test
	public void renewalPageRenewsOnItsSuccessPage() throws Exception {
		BaseActivity page = startSignedIn("anna");
		MobileApplication app = (MobileApplication) page.getApplication();
		// The renewal page is given the app's login key under the extra key that LoginTest uses.
		Intent intent = new Intent(app, SubscriptionRenewalActivity.class).putExtra(LoginTest.KEY, app.authConfig.loginKey);
		SubscriptionRenewalActivity renewal = Robolectric.buildActivity(SubscriptionRenewalActivity.class, intent).setup().get();
		assertEquals(Csm.URL + "/subscription_renewal", LoginTest.page(renewal));
		// Reaching the success address is what makes the page finish with RESULT_OK.
		LoginTest.open(renewal, Csm.URL + "/subscription_renewal_success", null);
		AppRun.runUntil(renewal::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(renewal).getResultCode());
	}

	@Test
	public void pinScreenClosesForAResourceTheAppDoesNotHold() throws Exception {
		BaseActivity page = (BaseActivity) AppRun.start();
		// A resource that is not enabled, for which the PIN screen cannot authorize anything.
		page.openAuth(new Resource() {
			public String getName() {
				return "Pay-per-view";
			}

			public String getDescription() {
				return "ppv";
			}

			public int getCount() {
				return 1;
			}

			public boolean isEnabled() {
				return false;
			}
		});
		AuthActivity auth = AppRun.next(AuthActivity.class);
		AppRun.screenshot(auth, "auth-pin-screen");
		// The PIN screen finishes at once and reports a cancel to its caller.
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
	}
}
