/*
 * Launches the app from its splash screen against the local backend and checks the first page, the
 * version check, the offline wait and a feed that fails to parse. The expected tabs and section
 * titles come from the feed's homescreen.json, keeping only page types in SCREENS and skipping
 * informer sections. They are then compared with the action bar and the application's active home
 * screen. Tests that change the backend.feed property or the Csm data put them back. restore
 * resets the property to the value read when the instance was made and restarts the backend after
 * every test.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldelin.fuugo.model.sections.Page;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.Backend;
import stubs.backend.Csm;

/**
 * The app's start as its users see it: the launcher, the feed from the backend stand-in, the first
 * page; run with -Dbackend.feed=live (or another folder under stubs/backend/data/feed) for another
 * first page. Screens are saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private static final String DIALOG = "com.eldelin.fuugo.core.tag.simple.dialog";

	/** The screen each feed page type opens as (ActivityRouter); other types are dropped by the parser. */
	private static final Map<String, Class<?>> SCREENS = Map.of("page:generic", HomeActivity.class,
			"page:live", LiveHomeActivity.class, "page:live2", LiveHomeActivity2.class, "page:catalog", CatalogHomeActivity.class);

	/**
	 * Read when each test's instance is made, before any test sets the property, so restore can
	 * put back the run's choice.
	 */
	private final String feed = System.getProperty("backend.feed", "main");

	@After
	public void restore() throws Exception {
		System.setProperty("backend.feed", feed);
		Backend.start();
	}

	private static String dialogText(Activity activity, int viewId) {
		DialogFragment dialog = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(DIALOG);
		// Null while no simple dialog fragment is attached; otherwise the text of the view with
		// the given id inside that dialog.
		return dialog == null ? null : ((TextView) dialog.getDialog().findViewById(viewId)).getText().toString();
	}

	@Test
	public void launcherOpensTheFeedsFirstPageWithItsSectionsAndTabs() throws Exception {
		Backend.start();
		// Csm.calls keeps growing across launches; only the entries after this index belong to
		// this launch.
		int asked = Csm.calls.size();
		AppRun.screenshot(AppRun.launch(), "start-splash");

		Activity first = AppRun.next(Activity.class);
		AppRun.screenshot(first, "start-first-page");
		// one start runs the start flow once: one version check, one feed
		AppRun.runFor(2000);
		// Counting after the extra two seconds also catches a second version check made late.
		assertEquals(1, Csm.calls.subList(asked, Csm.calls.size()).stream().filter("verify_client"::equals).count());

		List<JSONObject> pages = new ArrayList<>();
		JSONArray feedPages = new JSONObject(Backend.readData("feed/" + feed + "/homescreen.json")).getJSONArray("pages");
		for (int i = 0; i < feedPages.length(); i++) {
			// Pages whose type has no screen are left out, so the expected tabs match what the app
			// shows.
			if (SCREENS.containsKey(feedPages.getJSONObject(i).getString("type"))) {
				pages.add(feedPages.getJSONObject(i));
			}
		}
		// The first kept page decides the activity class the launch opens.
		assertEquals(SCREENS.get(pages.get(0).getString("type")), first.getClass());
		ActionBar bar = ((AppCompatActivity) first).getSupportActionBar();
		assertEquals(pages.size(), bar.getTabCount());
		for (int i = 0; i < pages.size(); i++) {
			assertEquals(title(pages.get(i)), bar.getTabAt(i).getText());
		}
		assertEquals(0, bar.getSelectedNavigationIndex());
		Page page = ((MobileApplication) first.getApplication()).activeHomeScreen.pages.firstElement();
		JSONArray sections = pages.get(0).getJSONArray("sections");
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < sections.length(); i++) {
			// Informer sections are not expected among the page's section titles.
			if (!sections.getJSONObject(i).getString("sectype").equals("informer")) {
				expected.add(title(sections.getJSONObject(i)));
			}
		}
		List<String> shown = new ArrayList<>();
		page.sections.forEach(section -> shown.add(section.getTitle()));
		assertEquals(expected, shown);
	}

	private static String title(JSONObject json) throws Exception {
		// Titles come from the first entry of the txt array.
		return json.getJSONArray("txt").getJSONObject(0).getString("title");
	}

	@Test
	public void aVersionCheckThatFailsStillOpensTheFirstPage() throws Exception {
		Backend.start();
		// without its minimum version the stand-in answers verify_client with 400
		java.lang.reflect.Field field = Csm.class.getDeclaredField("data");
		field.setAccessible(true);
		// remove returns the old value, which the finally block puts back so later tests get the
		// version check again.
		Object minimum = ((JSONObject) field.get(null)).remove("min_app_version");
		try {
			AppRun.launch();
			assertNotNull(AppRun.next(Activity.class));
		} finally {
			((JSONObject) field.get(null)).put("min_app_version", minimum);
		}
	}

	@Test
	public void offlineShowsTheNetworkErrorDialogAfterTheConfiguredDelay() throws Exception {
		Backend.stop();
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so the connection can be given back later.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SplashActivity splash = AppRun.launch();
		// The delay comes from resources, so the checks follow whatever value is configured.
		int delay = app.getResources().getInteger(R.integer.cfg_no_internet_connection_dialog_delay_in_ms);

		// At half the delay no dialog is shown; a further full delay, 1.5 times the delay in all,
		// must bring it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay / 2));
		assertNull(dialogText(splash, R.id.dialog_simple_body));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
		assertEquals(app.getString(R.string.network_error), dialogText(splash, R.id.dialog_simple_title));
		assertEquals(app.getString(R.string.no_internet_connection), dialogText(splash, R.id.dialog_simple_body));
		AppRun.screenshot(splash, "start-offline");
		// Ten more seconds offline must not open any page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull("no page opens offline", shadowOf(splash).getNextStartedActivity());

		// the connection comes back: the start goes on to the first page
		Backend.start();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the backend and network info restored, a connectivity broadcast lets the start go
		// on to HomeActivity.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.next(HomeActivity.class);
	}

	@Test
	public void feedThatFailsToParseShowsTheLoadFailureBeforeAnEmptyPage() throws Exception {
		// The broken feed folder holds a home screen that fails to parse; restore resets the
		// property afterwards.
		System.setProperty("backend.feed", "broken");
		Backend.start();
		SplashActivity splash = AppRun.launch();
		String failed = splash.getString(R.string.failed_to_load_data);
		AppRun.runUntil(() -> failed.equals(dialogText(splash, R.id.dialog_simple_body)));
		AppRun.screenshot(splash, "start-feed-failed");

		// After the failure dialog the start still opens HomeActivity.
		HomeActivity home = AppRun.next(HomeActivity.class);
		// the failed home screen holds one empty page, which opens with no sections
		assertEquals(1, ((MobileApplication) home.getApplication()).activeHomeScreen.pages.size());
		// The single page exists but its section root holds no views.
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.section_root)).getChildCount());
		AppRun.screenshot(home, "start-feed-failed-page");
	}
}
