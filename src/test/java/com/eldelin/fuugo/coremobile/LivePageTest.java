package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldelin.fuugo.coremobile.ui.channelselector.EpgDialogFragment;
import com.eldelin.fuugo.d.factory.CatalogParser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePageTest {

	/** Opens the Live tab from the first page; the MediaPlayers the app creates are collected in players. */
	static LiveHomeActivity openLivePage(List<ShadowMediaPlayer> players) {
		newProcess();
		Streams.install();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		HomeActivity home = (HomeActivity) AppRun.start();
		ActionBar bar = home.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		LiveHomeActivity live = AppRun.next(LiveHomeActivity.class);
		AppRun.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying());
		return live;
	}

	/** Taps the card or button holding view: an adapter item or the nearest clickable view */
	static void tap(View view) {
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
			if (child.hasOnClickListeners()) {
				child.performClick();
				return;
			}
		}
		fail("cannot tap " + view);
	}

	/** Later tests start without the items these ones parsed and played */
	@After
	public void endProcess() {
		LivePageTest.newProcess();
	}

	@Test
	public void livePagePlaysChannelsFlipsAndGoesFullScreen() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("live_selector_columns", "2").commit();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		LiveHomeActivity live = openLivePage(players);
		TextView title = (TextView) live.findViewById(R.id.currently_playing_video_title);
		assertEquals("News 24", title.getText().toString());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/symphony/live/channel-1.m3u8"), players.get(players.size() - 1).getDataSource());
		shot(live, "live-page");
		// opened from the portrait home page, the page turns to landscape: the preview, wider than tall, beside the strip
		View preview = live.findViewById(R.id.activity_video_player_middle_area_root);
		assertTrue(preview.getWidth() > preview.getHeight() && preview.getRight() < live.findViewById(R.id.mini_player_control).getLeft());

		// two channels a page: the flipper shows prev/next and the next page holds Music
		View section = live.findViewById(R.id.section_flipper);
		assertEquals(View.VISIBLE, live.findViewById(R.id.flipper_next).getVisibility());
		assertNull(HomePageTest.find(section, "Music"));
		// the cards show whole: at the default presentation, "image plus text", a thumbnail wider than
		// tall over the channel's name, not cut by the flipper's edge
		for (String channel : new String[] { "News 24", "Sports" }) {
			View icon = ((View) HomePageTest.find(section, channel).getParent()).findViewById(R.id.adapter_media_item_imageview);
			Rect shown = new Rect();
			assertTrue(icon.getGlobalVisibleRect(shown));
			assertTrue(icon.getWidth() > icon.getHeight());
			assertEquals(icon.getWidth(), shown.width());
			assertTrue(HomePageTest.find(section, channel).getGlobalVisibleRect(shown));
		}
		live.findViewById(R.id.flipper_next).performClick();
		AppRun.runUntil(() -> HomePageTest.find(section, "Music") != null);
		tap(HomePageTest.find(section, "Music"));
		// Music has no image: the title is cleared while its stream plays
		AppRun.runUntil(() -> title.getText().length() == 0 && players.get(players.size() - 1).isReallyPlaying());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/channel-3.m3u8"), players.get(players.size() - 1).getDataSource());
		live.findViewById(R.id.flipper_previous).performClick();
		AppRun.runUntil(() -> HomePageTest.find(section, "News 24") != null);
		tap(HomePageTest.find(section, "News 24"));
		AppRun.runUntil(() -> title.getText().toString().equals("News 24"));
		shot(live, "live-page-back");

		// the feed's channels carry a guide (epg_url): the EPG button shows and opens it
		tap(HomePageTest.find(live.getWindow().getDecorView(), "EPG"));
		AppRun.runUntil(() -> EpgTest.shown(live.getSupportFragmentManager(), EpgDialogFragment.class) != null);
		EpgDialogFragment epg = EpgTest.shown(live.getSupportFragmentManager(), EpgDialogFragment.class);
		AppRun.runUntil(() -> EpgTest.window(epg).findViewById(R.id.epg_grid) != null
				&& EpgTest.comingProgramme((android.widget.GridView) EpgTest.window(epg).findViewById(R.id.epg_grid)) >= 0);
		assertNotNull(HomePageTest.find(EpgTest.window(epg), "Music"));
		shot(live, "live-page-epg");
		epg.dismiss();

		// full screen hides the panel and the page, back returns to the preview
		tap(HomePageTest.find(live.getWindow().getDecorView(), "Full screen"));
		assertEquals(View.GONE, live.findViewById(R.id.mini_player_control).getVisibility());
		AppRun.screenshot(live, "live-page-fullscreen");
		live.onBackPressed();
		assertEquals(View.VISIBLE, live.findViewById(R.id.mini_player_control).getVisibility());
	}

	@Test
	public void oneBackInFullScreenReturnsToThePreview() {
		LiveHomeActivity live = openLivePage(new ArrayList<>());
		tap(HomePageTest.find(live.getWindow().getDecorView(), "Full screen"));
		assertEquals(View.GONE, live.findViewById(R.id.mini_player_control).getVisibility());
		// one press of back (down, then up) leaves full screen
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, live.findViewById(R.id.mini_player_control).getVisibility());
		// and the page stays: it neither closes nor asks whether to exit
		live.getSupportFragmentManager().executePendingTransactions();
		assertFalse(live.isFinishing());
		assertNull(live.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.exit"));
	}

	/** Forgets the items earlier tests parsed and the cache switch (statics, which a new app process starts without) */
	public static void newProcess() {
		try {
			for (String cache : new String[] { "itemCache", "uidsById" }) {
				Field field = CatalogParser.class.getDeclaredField(cache);
				field.setAccessible(true);
				((Map<?, ?>) field.get(null)).clear();
			}
			Field enabled = CatalogParser.class.getDeclaredField("cacheEnabled");
			enabled.setAccessible(true);
			enabled.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Screenshot after the running view animations (which advance only as frames are drawn) have ended */
	static void shot(Activity activity, String name) {
		for (int i = 0; i < 3; i++) {
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		AppRun.screenshot(activity, name);
	}
}
