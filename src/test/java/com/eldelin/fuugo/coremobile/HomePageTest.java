/*
 * Robolectric tests of the home screen: the feed's sections and where tapping each card leads, the
 * action bar tabs, the feed reload after an update check on resume, and a gallery of playlists.
 * The static helpers below are shared with the other test classes. start() stores the dataset name
 * in the default shared preferences, clears StartIfNeededShadow's queue and starts the app through
 * AppRun. started() takes the next intent from that queue, or from the application shadow if the
 * queue is empty, and open() builds the activity it names. find() and texts() walk the view tree
 * depth first. tap() finds a view by its text and hands it to LivePageTest.tap().
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.UpdateChecker;
import com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout;
import com.eldelin.fuugo.model.items.Item;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePageTest {

	@Test
	public void homeShowsSectionsAndRoutesTaps() {
		Activity home = start();
		// shot() lets 1.5 s of simulated time pass first, so images loaded meanwhile are in the
		// screenshot.
		shot(home, "home");
		assertTrue(home instanceof HomeActivity);
		List<String> titles = texts(home.findViewById(R.id.section_root));
		assertTrue(titles.toString(), titles.containsAll(List.of("Top clips", "Harbour at dawn", "Movies", "The long night",
				"Shows", "Kitchen stories", "Events", "Final match", "News", "More clips", "Old town", "River side")));

		View root = home.findViewById(R.id.section_root);
		((View) root.getParent()).scrollTo(0, root.getHeight());
		shot(home, "home-end");

		// Each started() call consumes the intent it returns, so every tap is checked before the
		// next one.
		tap(home, "The long night");
		assertEquals(MovieActivity.class.getName(), started().getComponent().getClassName());
		tap(home, "Kitchen stories");
		assertEquals(EpisodicPickerActivity.class.getName(), started().getComponent().getClassName());
		tap(home, "All playlists");
		assertEquals(ContentPickerActivity.class.getName(), started().getComponent().getClassName());
		tap(home, "Final match");
		assertEquals(ProductActivity.class.getName(), started().getComponent().getClassName());
		tap(home, "Harbour at dawn");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
		tap(home, "Old town");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
		ImageView image = (ImageView) ((View) find(home.getWindow().getDecorView(), "Old town").getParent()).findViewById(R.id.adapter_media_item_imageview);
		Bitmap placeholder = BitmapFactory.decodeResource(home.getResources(), R.drawable.default_background);
		// sameAs compares pixels: the image must differ from the default_background placeholder.
		assertFalse("no image from the stand-in", ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(placeholder));
		// the pager's four clips in pages of a row of three: two pages, an indicator each
		GridLayout page = enclosing(find(home.getWindow().getDecorView(), "Old town"), GridLayout.class);
		GridLayout next = enclosing(find(home.getWindow().getDecorView(), "Night market"), GridLayout.class);
		assertEquals(List.of(3, 1), List.of(page.getChildCount(), next.getChildCount()));
		View dots = home.findViewById(R.id.indicator_panel);
		// One dot per page: two pages, two children.
		assertEquals(2, ((ViewGroup) dots).getChildCount());
		// the dots show whole, inside the height the section gives itself
		assertTrue(dots.getBottom() <= ((View) dots.getParent()).getHeight());
		((ViewPager) page.getParent()).setCurrentItem(1);
		// Night market is on the second page, so the pager has been moved to it before this tap.
		tap(home, "Night market");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
		tap(home, "Companion app");
		assertEquals("market://details?id=com.example.companion", started().getDataString());
		tap(home, "Today's news");
		Intent web = started();
		assertEquals(SimpleWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/feed/web/news.html", web.getStringExtra("url"));
		tap(home, "To the catalog");
		Intent inner = started();
		assertEquals(CatalogHomeActivity.class.getName(), inner.getComponent().getClassName());
		// The default of true means a missing extra fails this assertion just as a true one would.
		assertFalse(inner.getBooleanExtra("com.eldelin.fuugo.coremobile.is.home", true));
		// internal://page/section/item: the item there (the channel on page "Channels", uid 80) as if tapped
		tap(home, "Live now");
		Intent live = started();
		assertEquals(PlayerActivity.class.getName(), live.getComponent().getClassName());
		// The item's address is checked through the page field of the DataAddress extra, which
		// holds 80.
		assertEquals(80, ((DataAddress) live.getParcelableExtra("com.eldelin.fuugo.core.extras.id.data.address")).page.intValue());
	}

	@Test
	public void tabsSwitchPages() {
		ActionBarActivity home = (ActionBarActivity) start();
		ActionBar bar = home.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Browse", bar.getSelectedTab().getText());
		bar.selectTab(bar.getTabAt(1));
		// Selecting tab 1 finishes the home activity and starts the catalog activity.
		assertTrue(home.isFinishing());
		assertEquals(CatalogHomeActivity.class.getName(), started().getComponent().getClassName());

		// a page of channels: its flipper fills the screen's height with a row of channel cards, taps go nowhere
		bar.selectTab(bar.getTabAt(2));
		HomeActivity channels = AppRun.next(HomeActivity.class);
		shot(channels, "home-channels");
		assertEquals(List.of("News 24"), texts(channels.findViewById(R.id.section_root)));
		// the card keeps its image within its column, and its label shows whole
		View label = find(channels.getWindow().getDecorView(), "News 24");
		View icon = ((View) label.getParent()).findViewById(R.id.adapter_media_item_imageview);
		Rect shown = new Rect();
		// getGlobalVisibleRect is false when nothing shows; an equal width means the icon is not
		// clipped sideways.
		assertTrue(icon.getGlobalVisibleRect(shown) && shown.width() == icon.getWidth());
		assertTrue(label.getGlobalVisibleRect(shown) && shown.height() == label.getHeight());
		tap(channels, "News 24");
		// Nothing was queued by the tap, so the application shadow has no next activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void updateCheckReloadsTheFeedOnResume() throws ReflectiveOperationException {
		// as in a new process, the check interval starts with the first page (the tests before set the shared time)
		Field lastCheck = UpdateChecker.class.getDeclaredField("lastCheckTime");
		lastCheck.setAccessible(true);
		lastCheck.setLong(null, -1);
		Activity home = start("update.json");
		MobileApplication app = (MobileApplication) home.getApplication();
		View table = find(home.getWindow().getDecorView(), "The long night");
		// 10.1 s of simulated time passes before the stop, restart and start that follow.
		AppRun.runFor(10100);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnStop(home);
		instrumentation.callActivityOnRestart(home);
		instrumentation.callActivityOnStart(home);
		// The reload shows as a new view object carrying the same title, so views are compared by
		// identity.
		AppRun.runUntil(() -> find(home.getWindow().getDecorView(), "The long night") != table);
		assertFalse(((HomeActivity) home).updating);
		assertTrue("the update's progress message ends with it",
				ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
		assertTrue(app.activeHomeScreen.loaded);
	}

	@Test
	public void aGalleryOfPlaylistsKeepsItsPlaylistsOnceTheirImagesHaveCome() {
		Activity home = start("homescreen.json");
		GallerySectionLayout gallery = enclosing(find(home.getWindow().getDecorView(), "City walks"), GallerySectionLayout.class);
		shot(home, "home-playlists");
		// The playlist is the section's first item, and texts() proves its view still shows after
		// the images came.
		assertEquals("City walks", gallery.getSection().getItems().firstElement().getMetadata(Item.MetadataKey.TITLE));
		assertTrue(texts(gallery).contains("City walks"));
	}

	/** The app started on the browse feed (the dataset a user can pick in the settings) */
	static Activity start() {
		return start("browse.json");
	}

	static Activity start(String dataset) {
		// commit() writes at once, so the dataset is set before AppRun.start() runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", dataset).commit();
		// Clearing the queue keeps intents from earlier tests out of started().
		StartIfNeededShadow.started.clear();
		return AppRun.start();
	}

	/** The next activity the app started, by startActivity or startActivityIfNeeded */
	static Intent started() {
		// poll() gives null on an empty queue, and then the application shadow is asked instead.
		Intent intent = StartIfNeededShadow.started.poll();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** The activity the app started next, built, created and resumed */
	static <T extends Activity> T open(Class<T> type) {
		Intent intent = started();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the built activity through its lifecycle up to resumed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the card (gallery item or table cell) showing text */
	static void tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no " + text, view);
		LivePageTest.tap(view);
	}

	static View find(View view, String text) {
		// Only an exact match of the whole text counts, e.g. "Final match" does not match "Final".
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof test in the loop condition skips the children of leaf views; the first
		// match in pre-order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static <T> T enclosing(View view, Class<T> type) {
		// The search starts with the view itself, so a view that is already of the type is
		// returned as is.
		while (!type.isInstance(view)) {
			view = (View) view.getParent();
		}
		return type.cast(view);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Visibility is tested on each TextView itself, not on its ancestors.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** A screenshot once the images have come */
	static void shot(Activity activity, String name) {
		// 1500 ms of simulated time passes before the screenshot is taken.
		AppRun.runFor(1500);
		AppRun.screenshot(activity, name);
	}
}
