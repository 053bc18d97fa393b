/*
 * Exercises the second player activity under Robolectric, with ShadowMediaPlayer standing in for
 * playback: each stream URL is registered with a duration and preparation delay, or an exception,
 * before the player opens, and the tests read the player's private MediaPlayer from its video view
 * by reflection. Players are reached by a deep link through the splash, by the router's intent for
 * a page, from the TV launcher and from a search result. A @Before hook resets the catalog
 * parser's static item cache, and the TV tests set the app's static UI mode and restore it in
 * finally, since static state outlives a test.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.eldelin.fuugo.coremobile.ui.player2.PlayerController;

import stubs.backend.Backend;

/** The second player (PlayerActivity2 + ui.player2), reached by a deep link and by a search result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Player2Test {

	/**
	 * The link doubles as the stream address: the player is expected to set exactly this string as
	 * its data source, so it is registered with ShadowMediaPlayer under the same text.
	 */
	static final String LINK = "octoshape://127.0.0.1:8765/feed/media/clip-1.m3u8";

	/** Starts the app as a browser would for a deep link and returns the player it opens. */
	static PlayerActivity2 openDeepLink(String link) throws IOException {
		Backend.start();
		// Naming the splash class makes the view intent reach it directly, as if the system had
		// resolved the link to the app.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Robolectric.buildActivity(SplashActivity.class, view).setup();
		return AppRun.next(PlayerActivity2.class);
	}

	/** The parser's item cache lives as long as the process: each test starts the app as a new one. */
	@Before
	public void newProcess() {
		// A new empty Hashtable replaces the cache, so items parsed during an earlier test cannot
		// answer lookups in this one.
		ReflectionHelpers.setStaticField(com.eldelin.fuugo.d.factory.CatalogParser.class, "itemCache", new java.util.Hashtable<String, com.eldelin.fuugo.model.items.Item>());
	}

	static MediaPlayer mediaPlayer(Activity activity) {
		// Returns null until the video view has created its player, which is why callers test for
		// null before asking isPlaying.
		return ReflectionHelpers.getField(activity.findViewById(R.id.video_frame_videoview), "mediaPlayer");
	}

	@Test
	public void deepLinkPlaysTheLinkedStream() throws IOException {
		// MediaInfo(95000, 100) describes a 95-second stream that finishes preparing 100 ms after
		// it is asked to; the seek bar test below expects that 95000 as its maximum.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new ShadowMediaPlayer.MediaInfo(95000, 100));
		PlayerActivity2 player = openDeepLink(LINK);
		AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
		ShadowMediaPlayer shadow = shadowOf(mediaPlayer(player));
		assertEquals(DataSource.toDataSource(LINK), shadow.getDataSource());
		// the cache page -3 holds the linked item, which the selector shows
		assertNotNull(((MobileApplication) player.getApplication()).activeHomeScreen.findPage(-3));
		assertEquals(1, player.itemList.getSection().getItems().size());
		assertNull("the selector shows no heading", HomePageTest.find(player.itemList, player.itemList.getSection().getTitle()));
		View loading = player.findViewById(R.id.video_player_loading_screen_root);
		// The loading screen stays up while the stream plays until the first frame renders, which
		// the info event below simulates.
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		assertEquals(View.GONE, loading.getVisibility());
		AppRun.screenshot(player, "player2-deeplink");
	}

	@Test
	public void aChannelChosenAfterAPauseWhilePreparingPlays() {
		String music = "http://127.0.0.1:8765/feed/media/channel-3.m3u8";
		// the first channel takes ten seconds to prepare
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/symphony/live/channel-1.m3u8"), new ShadowMediaPlayer.MediaInfo(3600000, 10000));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		Activity home = AppRun.start();
		// The router's intent for page 20 is retargeted at the second player so this test does not
		// depend on which player the router picks.
		Intent intent = ActivityRouter.createIntent(home, ((MobileApplication) home.getApplication()).activeHomeScreen.findPage(20)).setClass(home, PlayerActivity2.class);
		PlayerActivity2 player = Robolectric.buildActivity(PlayerActivity2.class, intent).setup().get();
		// Only the player's creation is awaited, not playback, so the pause and resume below fall
		// inside the ten-second preparation.
		AppRun.runUntil(() -> mediaPlayer(player) != null);
		// the screen is paused and resumed while the channel still prepares
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(player);
		// digit 3 in the channel selector: two seconds later channel 3 plays
		player.findViewById(R.id.player_control_channel_selector_button).performClick();
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2") != null);
		DialogFragment selector = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2");
		selector.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
		selector.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
		// Three seconds of main-looper time pass, more than the two-second delay after the digit,
		// so the chosen channel has been switched to before playback is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
		assertEquals(DataSource.toDataSource(music), shadowOf(mediaPlayer(player)).getDataSource());
	}

	@Test
	@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
	public void tvHostOpensTheLivePageWithTheTvControls() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/symphony/live/channel-1.m3u8"), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		// a TV host: the mode the app keeps for itself (nothing in the app sets it)
		ReflectionHelpers.setStaticField(MobileApplication.class, "uiMode", MobileApplication.UiModeType.TV);
		try {
			TvLauncherActivity launcher = (TvLauncherActivity) AppRun.start();
			((ViewGroup) launcher.findViewById(R.id.tv_launcher_button_panel)).getChildAt(1).performClick();
			PlayerActivity2 player = AppRun.next(PlayerActivity2.class);
			assertTrue(player.player instanceof com.eldelin.fuugo.coremobile.ui.player.tv.TvPlayerControlsFragment);
			AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
			shadowOf(mediaPlayer(player)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			// The header shows the channel's position and title once the item has loaded.
			AppRun.runUntil(() -> "1. News 24".equals(((TextView) player.findViewById(R.id.video_info_header)).getText().toString()));
			// the info panel loads the channel's guide and shows its programme on air
			com.eldelin.fuugo.model.items.Channel news = (com.eldelin.fuugo.model.items.Channel) player.getCurrentItem();
			// The guide arrives after the channel starts playing, so the test waits until a
			// programme is on air before comparing titles.
			AppRun.runUntil(() -> com.eldelin.fuugo.model.items.ScheduleUtils.getCurrent(news.getPrograms()) != null);
			assertEquals(com.eldelin.fuugo.model.items.ScheduleUtils.getCurrent(news.getPrograms()).getMetadata(com.eldelin.fuugo.model.items.Item.MetadataKey.TITLE),
					((TextView) player.findViewById(R.id.video_info_sub_header_1)).getText().toString());
			AppRun.screenshot(player, "player2-tv");
			// the channels' section has the backend EPG: the EPG button stays and opens the horizontal guide
			View epgButton = player.findViewById(R.id.player_control_epg_button);
			assertEquals(View.VISIBLE, epgButton.getVisibility());
			epgButton.performClick();
			AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.epg.horizontal") != null);
			com.eldelin.fuugo.coremobile.ui.HorizontalEpgView guide = (com.eldelin.fuugo.coremobile.ui.HorizontalEpgView) ((DialogFragment) player.getSupportFragmentManager()
					.findFragmentByTag("com.eldelin.fuugo.core.tag.epg.horizontal")).getDialog().findViewById(R.id.horizontal_epg_view);
			// Three items in the guide's viewport, one row per channel of the live section.
			AppRun.runUntil(() -> guide.viewportItems.size() == 3);
			AppRun.screenshot(player, "player2-tv-epg");
		} finally {
			// The mobile mode is restored even when an assertion fails, so later tests in the same
			// process do not start as a TV host.
			ReflectionHelpers.setStaticField(MobileApplication.class, "uiMode", MobileApplication.UiModeType.MOBILE);
		}
	}

	@Test
	@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
	public void tvPlaylistAsksForMoreAtItsLastItem() {
		Streams.install();
		ReflectionHelpers.setStaticField(MobileApplication.class, "uiMode", MobileApplication.UiModeType.TV);
		try {
			HomePageTest.tap(AppRun.start(), "City walks");
			PlayerActivity2 player = AppRun.next(PlayerActivity2.class);
			AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
			// The current list is kept by reference so the wait below can tell when a new list
			// replaces it.
			java.util.Vector<com.eldelin.fuugo.player.model.Video> videos = player.videos;
			assertEquals(2, videos.size());
			// the first clip ends: the second and last plays, the selector follows it and asks the
			// playlist for more; a playlist has no address to load from ("empty"), and the observer
			// rebuilds the videos from its clips
			shadowOf(mediaPlayer(player)).invokeCompletionListener();
			// The wait compares references, not contents, since the rebuilt list holds the same
			// two videos.
			AppRun.runUntil(() -> player.videos != videos);
			assertEquals(2, player.videos.size());
			AppRun.runUntil(() -> mediaPlayer(player).isPlaying());
			// After the first clip completes, the second clip of the playlist is the one playing.
			assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/pl-1-b.m3u8"), shadowOf(mediaPlayer(player)).getDataSource());
		} finally {
			ReflectionHelpers.setStaticField(MobileApplication.class, "uiMode", MobileApplication.UiModeType.MOBILE);
		}
	}

	@Test
	public void brokenStreamShowsTheErrorList() throws IOException {
		String broken = "octoshape://127.0.0.1:8765/feed/media/missing.m3u8";
		// Registering an exception makes setting this data source throw, which the player has to
		// turn into its error dialog.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("no stream"));
		PlayerActivity2 player = openDeepLink(broken);
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.error.dialog") != null);
		DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.error.dialog");
		assertTrue(dialog.getDialog().isShowing());
		AppRun.screenshot(player, "player2-error");
	}

	@Test
	public void searchResultPlaysAndTogglesFullScreen() {
		String clip = "http://127.0.0.1:8765/feed/media/clip-1.m3u8";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(95000, 100));
		Activity home = AppRun.start();
		// The search menu item is clicked through the shadow, so the home activity handles it as
		// it would a tap in its menu.
		shadowOf(home).clickMenuItem(R.id.action_search);
		SearchActivity search = AppRun.next(SearchActivity.class);
		search.onQueryTextSubmit("Harbour");
		GridView grid = (GridView) search.findViewById(R.id.result_grid);
		AppRun.runUntil(() -> grid.getAdapter().getCount() > 0);
		// A null view is enough because the click goes to the grid's item click listener with
		// position 0 only.
		grid.performItemClick(null, 0, 0);
		PlayerActivity2 player = AppRun.next(PlayerActivity2.class);
		AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
		assertEquals(DataSource.toDataSource(clip), shadowOf(mediaPlayer(player)).getDataSource());

		// the view-mode button: full screen hides the selector; the router's configs preload, which
		// keeps the controls hidden there; the detail screen pins them
		View controls = player.findViewById(R.id.player_control);
		View viewMode = player.findViewById(R.id.player_control_toggle_view_mode_button);
		viewMode.performClick();
		// Full screen hides the selector outright, while the controls only need to be anything but
		// visible.
		assertEquals(View.GONE, player.itemList.getVisibility());
		assertNotEquals(View.VISIBLE, controls.getVisibility());
		viewMode.performClick();
		assertEquals(View.VISIBLE, player.itemList.getVisibility());
		// Seven seconds pass with no input, so the visible controls checked next are held by the
		// detail screen and are not left over from the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(View.VISIBLE, controls.getVisibility());

		// once the picture shows, the seek bar spans the stream; dragging it seeks the player
		shadowOf(mediaPlayer(player)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		PlayerController controller = (PlayerController) controls;
		SeekBar bar = (SeekBar) controls.findViewById(R.id.player_control_seek_bar2);
		assertEquals(95000, bar.getMax());
		// A drag is simulated as start tracking, new progress, stop tracking; the seek is issued
		// when tracking stops.
		controller.onStartTrackingTouch(bar);
		bar.setProgress(60000);
		controller.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// At least 60000 because playback goes on during the second of idle time after the seek.
		assertTrue(mediaPlayer(player).getCurrentPosition() >= 60000);
		AppRun.screenshot(player, "player2-search-detail");
	}
}
