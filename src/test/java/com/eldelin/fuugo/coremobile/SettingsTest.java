/*
 * Drives the settings screen under Robolectric: each test starts the app against the local
 * backend, signed in or not, opens the settings from the page's options menu and acts on
 * preferences by key through the static helpers click, enter and pick. The helpers act on
 * preferences the way their dialogs would, then run the main looper or read the latest alert
 * dialog through dialogText. Assertions can then see toasts, dialogs, list entries, the
 * application's active home screen and the activity's result code. ShopTest reuses start,
 * openSettings and click to reach the shop.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.os.Looper;
import android.preference.Preference;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.eldelin.fuugo.core.CoreApplication;

import stubs.backend.Backend;
import stubs.backend.Csm;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/** The app started (for a user who signed in on an earlier run, or signed out when user is null); its first page */
	static BaseActivity start(String user) throws Exception {
		Backend.start();
		if (user != null) {
			MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
			// Signs the user in at the CSM, fetches the user_info JSON for that authentication id
			// and hands it to the auth provider, so the app starts already authorized; the
			// assertion fails the test if the provider refuses the JSON.
			String json = new String(new URL(Csm.URL + "/user_info?v=2&authentication_id=" + Csm.signIn(user)).openStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(app.authConfig.provider.isAuthorized(app, json));
		}
		return (BaseActivity) AppRun.start();
	}

	/** The settings, opened from the page's options menu */
	static SettingsActivity openSettings(BaseActivity page) {
		// clickMenuItem returns false when no item with that id was handled, which the assertion
		// turns into a test failure instead of a later null activity.
		assertTrue(shadowOf(page).clickMenuItem(R.id.action_settings));
		return AppRun.next(SettingsActivity.class);
	}

	/**
	 * Finds a preference by key and clicks it as its screen would; a key that is not on the screen
	 * gives a NullPointerException here.
	 */
	static Preference click(SettingsActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.performClick(settings.getPreferenceScreen());
		return preference;
	}

	/** Types text into an entry preference's dialog and presses OK */
	static void enter(SettingsActivity settings, String key, String text) {
		EditTextPreference preference = (EditTextPreference) click(settings, key);
		// The click opens the preference's dialog, so its edit text and OK button can only be used
		// after it.
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper carries out the work the OK button posted before the caller
		// asserts on toasts or dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Chooses value in a list preference as its dialog does when the entry is tapped (the dialog
	 * posts its dismissal to its decor view, which does not run here)
	 */
	static void pick(SettingsActivity settings, String key, String value) {
		ListPreference list = (ListPreference) settings.findPreference(key);
		// The preference's own change listener decides, as it would for a tapped entry; only when
		// it accepts is the value stored, so a refused choice leaves the list unchanged.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
			list.setValue(value);
		}
	}

	static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown or the latest one is no longer showing, so
		// callers can wait for it to become non-null or to equal a message.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void addingAHomeScreenLoadsItAndTheAppRefreshes() throws Exception {
		BaseActivity page = start(null);
		SettingsActivity settings = openSettings(page);
		AppRun.screenshot(settings, "settings");
		enter(settings, "add_homescreen_id", "live");
		AppRun.runUntil(() -> "Home screen live loaded.".equals(dialogText()));
		ListPreference homeScreens = (ListPreference) settings.findPreference("select_homescreen_id");
		assertTrue(Arrays.asList(homeScreens.getEntryValues()).contains("live"));
		CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
		// The added home screen is not only listed but also becomes the application's active one.
		assertEquals("live", app.activeHomeScreen.subDir);

		settings.onBackPressed();
		// Leaving after a home screen was added reports RESULT_OK; with nothing added the settings
		// report RESULT_CANCELED, as the next test checks.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// the page that opened the settings opens the first page of the new home screen
		shadowOf(page).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		// Handing the settings' result back to the opening page makes it start the new home
		// screen's first page, LiveHomeActivity for this feed.
		assertEquals(LiveHomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyDuplicateOrBrokenHomeScreensAreRefused() throws Exception {
		SettingsActivity settings = openSettings(start(null));
		enter(settings, "add_homescreen_id", "");
		// An empty id is refused with a toast, while an id already present is refused with a
		// dialog.
		assertEquals(settings.getString(R.string.notification_error), ShadowToast.getTextOfLatestToast());
		enter(settings, "add_homescreen_id", "main");
		assertEquals(settings.getString(R.string.homescreen_already_added), dialogText());
		// Dismissing matters: dialogText reads only the latest dialog, so the next wait for any
		// dialog would otherwise end at once on this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		enter(settings, "add_homescreen_id", "broken");
		// Some dialog ends the broken load; the test checks only that the id never joins the list.
		AppRun.runUntil(() -> dialogText() != null);
		ListPreference homeScreens = (ListPreference) settings.findPreference("select_homescreen_id");
		assertFalse(Arrays.asList(homeScreens.getEntryValues()).contains("broken"));
		settings.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
	}

	@Test
	public void developmentListsTakeNewServersAndOpenTheFileInTheBrowser() throws Exception {
		SettingsActivity settings = openSettings(start(null));
		enter(settings, "add_homescreen_url_devel", "127.0.0.1:8765/other");
		assertEquals("URL added", ShadowToast.getTextOfLatestToast());
		ListPreference servers = (ListPreference) settings.findPreference("select_homescreen_url_devel");
		assertTrue(Arrays.asList(servers.getEntryValues()).contains("http://127.0.0.1:8765/other/"));

		click(settings, "open_in_browser");
		// Opening in the browser starts a chooser whose EXTRA_INTENT is the VIEW intent for the
		// active home screen's homescreen.xml under Backend.BASE.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Backend.BASE + "/feed/main/homescreen.xml", view.getDataString());

		// switching the id, then reloading
		enter(settings, "add_homescreen_id_devel", "live");
		// The id is picked rather than clicked because the list dialog's dismissal never runs
		// here; afterwards the refresh entry's summary names the chosen id's file.
		pick(settings, "select_homescreen_id_devel", "live");
		assertEquals(Backend.BASE + "/feed/live/homescreen.xml", settings.findPreference("refresh").getSummary().toString());
		click(settings, "refresh");
		AppRun.runUntil(() -> "Home screen live loaded.".equals(dialogText()));
	}

	@Test
	public void signedInUserLogsOutAndOpensTheShopAndTheAccountPage() throws Exception {
		SettingsActivity settings = openSettings(start("anna"));
		Preference account = settings.findPreference("logout");
		// The shop entry becomes enabled later, so the test waits for it before reading the
		// account entry.
		AppRun.runUntil(() -> settings.findPreference("launch_shop").isEnabled());
		assertEquals(settings.getString(R.string.settings_logout), account.getTitle().toString());
		assertEquals("Logged in as anna", account.getSummary().toString());

		click(settings, "launch_shop");
		Intent shop = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		// The shop intent must carry a non-empty public key extra; ShopTest shows the shop
		// reporting an error when it is empty.
		assertFalse(shop.getStringExtra("com.eldelin.fuugo.core.extras.id.public.key").isEmpty());

		click(settings, "user_management");
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

		// The same "logout" entry toggles: the first click signs out, retitles it to log in and
		// disables the shop, and the second click starts LoginActivity for a result.
		click(settings, "logout");
		assertEquals(settings.getString(R.string.settings_login), account.getTitle().toString());
		assertFalse(settings.findPreference("launch_shop").isEnabled());
		click(settings, "logout");
		Intent login = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheBuildAndTheDisclaimer() throws Exception {
		SettingsActivity settings = openSettings(start(null));
		click(settings, "show_build");
		// The build dialog's message begins with the Android version line.
		assertTrue(dialogText().startsWith("Android version: "));
		click(settings, "show_disclaimer");
		assertEquals(settings.getString(R.string.disclaimer_body), dialogText());
	}
}
