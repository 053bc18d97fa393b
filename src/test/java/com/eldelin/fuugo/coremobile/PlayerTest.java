/*
 * Robolectric tests of the player screen, run on a landscape phone: each starts the app on the
 * browse dataset, taps a card on the home page and drives the player that opens. The shared helper
 * play resets the process, installs the stream stubs and records every ShadowMediaPlayer the app
 * creates in the caller's list, in creation order, so the last entry is always the current player.
 * The tests then work the controls, curtain, selector, live DVR bar, age check, analytics and
 * error handling through views, listeners and the main looper's clock. The @After method resets
 * the static state these tests change, so later tests start from the router's own config and
 * automatic quality.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.ui.curtain.VideoInfoView;
import com.eldelin.fuugo.coremobile.ui.curtain.WebCurtainView;
import com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Quality;
import com.eldelin.fuugo.utils.TimeFormat;
import com.eldelin.fuugo.video.VideoFactory;

import android.support.v4.app.DialogFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Collector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {

	/** Taps the card titled title on the first page and returns the player it opens, playing. */
	static PlayerActivity play(String title, List<ShadowMediaPlayer> players) {
		// The create listener is set before the app starts, so every player the app makes is
		// recorded, including ones made by restarts and clip changes.
		LivePageTest.newProcess();
		Streams.install();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// commit writes synchronously, so the dataset choice is stored before AppRun.start
		// launches the home page.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		HomeActivity home = (HomeActivity) AppRun.start();
		// tapItem returns false until the home page has loaded a card with this title, so runUntil
		// keeps retrying until the tap lands.
		AppRun.runUntil(() -> tapItem(home.getWindow().getDecorView(), title));
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		View loading = player.findViewById(R.id.video_frame_loading_screen_root);
		// Only the newest player counts, since earlier ones may have been replaced; the wait also
		// needs the loading screen gone, so the returned player is visibly playing.
		AppRun.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying() && loading.getVisibility() == View.GONE);
		return player;
	}

	/** Taps the adapter item (gallery card) whose item has that title; false when none shows it yet */
	static boolean tapItem(View view, String title) {
		// Matches on each adapter item's title metadata, not on the views, so cards are found by
		// their data whatever their layout.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof Item && title.equals(((Item) item).getMetadata(Item.MetadataKey.TITLE))) {
					// The child index is relative to the first visible row: with the first visible
					// position at 3 and the match at 5, child 2 is clicked. The result is true
					// once a match is found, whatever performItemClick reports.
					return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i)) || true;
				}
			}
		}
		// Walks the children depth first and stops at the first subtree that holds a match; the
		// instanceof test in the condition makes non-groups skip the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tapItem(((ViewGroup) view).getChildAt(i), title)) {
				return true;
			}
		}
		return false;
	}

	/** A finger's tap on the view's centre */
	static void tap(View view) {
		// Both events share the same down time and the up follows 50 ms later, so the gesture is a
		// short tap; coordinates are view-local because the events go straight to the view.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/**
	 * The router's VOD config with the info tab (subtitles) and the quality toggle (hd) on: the
	 * configs the router builds leave both off, and nothing in the app turns them on.
	 */
	static void infoAndQualityConfig(boolean on) throws Exception {
		// Builds a fresh config from the builder rather than changing the router's, then swaps it
		// in.
		PlayerConfig.PlayerConfigBuilder builder = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.media.player.vod");
		builder.subtitles = on;
		PlayerConfig config = builder.build();
		// hd is a plain field set after build: 1 turns the quality toggle on, 0 off.
		config.hd = on ? 1 : 0;
		// mediaVodConfig is a static field, hence the null target in set.
		Field field = ActivityRouter.class.getDeclaredField("mediaVodConfig");
		field.setAccessible(true);
		field.set(null, config);
	}

	/** Later tests start without the items these ones parsed and played, and with the router's own config */
	@After
	public void endProcess() throws Exception {
		// Runs even after a failed test, so no config or quality from it leaks into the next test.
		LivePageTest.newProcess();
		infoAndQualityConfig(false);
		VideoFactory.setQuality(Quality.AUTO);
	}

	@Test
	public void curtainTabsSwitchTheInfoTabSharesAndTheQualityToggleSwitchesStreams() throws Exception {
		// Set before the player opens, so the screen is built with the info tab and the quality
		// toggle.
		infoAndQualityConfig(true);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		PlayerActivity player = play("Harbour at dawn", players);
		tap(player.findViewById(R.id.video_frame_videoview));
		AppRun.runUntil(() -> player.findViewById(R.id.player_control).getVisibility() == View.VISIBLE);
		AppRun.screenshot(player, "player-curtain-info");

		// the tabs: the video's info, then a web tab for each item of the section; a tab shows its view in the curtain
		ViewGroup buttons = (ViewGroup) player.findViewById(R.id.curtain_buttons);
		ViewFlipper flipper = (ViewFlipper) player.findViewById(R.id.curtain_flipper);
		// Three buttons: the info tab plus one web tab for each of the section's two items.
		assertEquals(3, buttons.getChildCount());
		assertEquals("Harbour at dawn", ((TextView) flipper.getCurrentView().findViewById(R.id.video_info_title)).getText().toString());
		// Opening a web tab flips the curtain and activates its button; going back to the info tab
		// below deactivates it again.
		buttons.getChildAt(2).performClick();
		assertTrue(flipper.getCurrentView() instanceof WebCurtainView);
		assertTrue(buttons.getChildAt(2).isActivated());
		buttons.getChildAt(0).performClick();
		assertTrue(flipper.getCurrentView() instanceof VideoInfoView);
		assertFalse(buttons.getChildAt(2).isActivated());

		// sharing offers the item's text to the apps that take plain text
		flipper.getCurrentView().findViewById(R.id.button_share_chooser).performClick();
		// The share button starts a chooser, and the SEND intent it offers sits inside it under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text is passed as the failure message, so a failing run shows what was shared.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Harbour at dawn"));

		// the quality toggle plays the section's first item as HIGH, its second as LOW
		player.findViewById(R.id.quality_low).performClick();
		// Waits for the newest player to play clip-4, not just any playing player, since the old
		// one may still report playing.
		AppRun.runUntil(() -> players.get(players.size() - 1).isReallyPlaying()
				&& DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-4.m3u8").equals(players.get(players.size() - 1).getDataSource()));
		// The toggle also sets the global quality, which the @After method puts back to AUTO.
		assertEquals(Quality.LOW, VideoFactory.getQuality());
		player.findViewById(R.id.quality_high).performClick();
		AppRun.runUntil(() -> players.get(players.size() - 1).isReallyPlaying()
				&& DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-1.m3u8").equals(players.get(players.size() - 1).getDataSource()));
	}

	@Test
	public void playerPlaysPausesSeeksAndMovesToTheNextClip() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		PlayerActivity player = play("Harbour at dawn", players);
		ShadowMediaPlayer media = players.get(players.size() - 1);
		// The tapped card is the section's first item, streamed as clip-1.
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-1.m3u8"), media.getDataSource());

		View playPause = player.findViewById(R.id.player_control_toggle_play_pause_button);
		// Each click toggles: the first pauses the real player, the second resumes it.
		playPause.performClick();
		assertFalse(media.isReallyPlaying());
		playPause.performClick();
		assertTrue(media.isReallyPlaying());

		// a tap on the video shows the controls; a VOD clip's seek bar runs over its 95 s and a drag seeks
		tap(player.findViewById(R.id.video_frame_videoview));
		AppRun.runUntil(() -> player.findViewById(R.id.player_control).getVisibility() == View.VISIBLE);
		AppRun.screenshot(player, "player-controls");
		// the selector under the video shows no heading: its section's name is no title
		String selector = ((GallerySectionLayout) player.findViewById(R.id.video_selector_fullscreen)).getSection().getTitle();
		assertNull(HomePageTest.find(player.getWindow().getDecorView(), selector));
		SeekBar bar = (SeekBar) player.findViewById(R.id.player_control_seek_bar);
		// The bar's range is in milliseconds: a 95 s clip gives a max of 95000.
		assertEquals(95000, bar.getMax());
		bar.setProgress(60000);
		((SeekBar.OnSeekBarChangeListener) player.findViewById(R.id.player_control)).onStopTrackingTouch(bar);
		// The seek is asynchronous, so the test waits for the player's raw position to reach 60 s.
		AppRun.runUntil(() -> media.getCurrentPositionRaw() >= 60000);

		// at its end the playlist moves to the next clip of the section
		AppRun.runUntil(() -> players.get(players.size() - 1) != media && players.get(players.size() - 1).isReallyPlaying());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-4.m3u8"), players.get(players.size() - 1).getDataSource());
	}

	@Test
	public void turningThePhoneWithTheControlsShownLeavesNoSeekBarTickerBehind() {
		PlayerActivity player = play("Harbour at dawn", new ArrayList<>());
		tap(player.findViewById(R.id.video_frame_videoview));
		AppRun.runUntil(() -> player.findViewById(R.id.player_control).getVisibility() == View.VISIBLE);
		// The controls' private handler is read before the turn, so it can still be checked after
		// the old view is gone.
		Handler ticker = ReflectionHelpers.getField(player.findViewById(R.id.player_control), "handler");
		// the phone turns: the screen is made anew, and the old controls' ticker ends with it
		RuntimeEnvironment.setQualifiers("+port");
		player.recreate();
		// Three seconds of looper time let any ticks still posted by the old controls run or show
		// up as pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(player.isDestroyed());
		// hasMessagesOrCallbacks is a hidden Handler method, reached by reflection.
		assertFalse((boolean) ReflectionHelpers.callInstanceMethod(ticker, "hasMessagesOrCallbacks"));
	}

	@Test
	public void controlsShownAndPausedAtOnceShowTheBarWhereTheClipStopped() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		PlayerActivity player = play("Harbour at dawn", players);
		ShadowMediaPlayer media = players.get(players.size() - 1);
		// Ten seconds of playback put the clip well past zero, so a bar left at 0 would fail the
		// check below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// the controls shown for the first time and the clip paused at once: the bar stands where it stopped
		tap(player.findViewById(R.id.video_frame_videoview));
		AppRun.runUntil(() -> player.findViewById(R.id.player_control).getVisibility() == View.VISIBLE);
		player.findViewById(R.id.player_control_toggle_play_pause_button).performClick();
		// Two more seconds let any bar update after the pause run before the comparison.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The bar may lag the player by up to 1000 ms.
		assertEquals(media.getCurrentPositionRaw(), ((SeekBar) player.findViewById(R.id.player_control_seek_bar)).getProgress(), 1000);
	}

	@Test
	public void aClipChosenAfterAPauseWhileTheFirstResolvesPlays() {
		LivePageTest.newProcess();
		Streams.install();
		// the first clip takes ten seconds to prepare
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-1.m3u8"), new ShadowMediaPlayer.MediaInfo(95000, 10000));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		HomeActivity home = (HomeActivity) AppRun.start();
		AppRun.runUntil(() -> tapItem(home.getWindow().getDecorView(), "Harbour at dawn"));
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		// Waits only until a player exists, not until it plays, so the pause and resume land while
		// clip-1 still prepares.
		AppRun.runUntil(() -> !players.isEmpty());
		// the screen is paused and resumed while the clip still prepares
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(player);
		// the selector's second clip is chosen: it plays
		AppRun.runUntil(() -> tapItem(player.findViewById(R.id.video_selector_fullscreen), "Lighthouse"));
		AppRun.runUntil(() -> players.get(players.size() - 1).isReallyPlaying()
				&& DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-4.m3u8").equals(players.get(players.size() - 1).getDataSource()));
	}

	@Test
	public void aLiveDvrChannelSeeksBackWithinItsWindow() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		PlayerActivity player = play("Live now", players);
		ShadowMediaPlayer media = players.get(players.size() - 1);
		tap(player.findViewById(R.id.video_frame_videoview));
		AppRun.runUntil(() -> player.findViewById(R.id.player_control).getVisibility() == View.VISIBLE);

		// the bar spans the DVR window and stands at the live edge; a drag ten minutes back plays from there
		SeekBar bar = (SeekBar) player.findViewById(R.id.player_control_seek_bar);
		TextView elapsed = (TextView) player.findViewById(R.id.player_control_elapsed_time);
		// At the live edge progress equals max, and the elapsed label reads the present-time
		// string.
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals(player.getString(R.string.present_time), elapsed.getText().toString());
		// 600000 ms is ten minutes back from the live edge.
		bar.setProgress(bar.getMax() - 600000);
		((SeekBar.OnSeekBarChangeListener) player.findViewById(R.id.player_control)).onStopTrackingTouch(bar);
		// The wait needs both real playback and a position at least at the new bar value, so the
		// seek has landed.
		AppRun.runUntil(() -> media.isReallyPlaying() && media.getCurrentPositionRaw() >= bar.getMax() - 600000);
		// The elapsed label then shows the time-ago string filled with the formatted ten minutes.
		assertEquals(String.format(player.getString(R.string.time_ago), TimeFormat.format(600000)), elapsed.getText().toString());
		AppRun.screenshot(player, "player-live-dvr");
	}

	@Test
	public void aChannelsAgeCheckRunsEachMinuteAndARefusalStopsPlayback() throws Exception {
		LivePageTest.newProcess();
		Streams.install();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		// Started signed in, so the channel's age check runs for a user whose PINs are counted
		// below.
		HomeActivity home = (HomeActivity) AuthorizationTest.startSignedIn("anna");
		AppRun.runUntil(() -> tapItem(home.getWindow().getDecorView(), "Live now"));
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		AppRun.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying());
		ShadowMediaPlayer media = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/channel-1.m3u8"), media.getDataSource());

		// the channel passed its check as it started; then three wrong PINs block the user for ten minutes
		MobileApplication app = (MobileApplication) player.getApplication();
		for (int i = 0; i < 3; i++) {
			// Three wrong PINs in a row are what block the user.
			app.sessionHandler.verifyPin(player.getCurrentItem(), "9999", 0);
		}
		// 55 s after the block the player still plays, and 6 s more, 61 s in all, crosses the next
		// minute's check, which stops it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		assertTrue(media.isReallyPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(media.isReallyPlaying());
		// The dialog is found by its tag, and its window shows the cooling-period message.
		assertNotNull(HomePageTest.find(((DialogFragment) player.getSupportFragmentManager().findFragmentByTag(AuthorizationTest.DIALOG))
				.getDialog().getWindow().getDecorView(), player.getString(R.string.content_age_pin_invalid_cooling_period)));
		AppRun.screenshot(player, "player-age-blocked");
	}

	@Test
	public void playbackEventsReachTheCollector() {
		// Collector.events is static, so events left by earlier tests are cleared first.
		Collector.events.clear();
		play("Harbour at dawn", new ArrayList<>());
		// Passes once any collected event contains the quoted "local" text.
		AppRun.runUntil(() -> Collector.events.stream().anyMatch(event -> event.contains("\"local\"")));
	}

	@Test
	public void leavingThePlayerEndsItsAnalyticsThreads() {
		// The snapshot before playback keeps tracker threads left by earlier tests out of the
		// check.
		Set<Thread> before = trackerThreads();
		PlayerActivity player = play("Harbour at dawn", new ArrayList<>());
		Set<Thread> opened = trackerThreads();
		// What remains is only the threads opened by this player, and at least one must exist.
		opened.removeAll(before);
		assertFalse(opened.isEmpty());
		// back leaves the player, which Android then pauses, stops and destroys
		player.onBackPressed();
		assertTrue(player.isFinishing());
		// The test drives pause, stop and destroy itself, in that order, after back marks the
		// activity finishing.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(player);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(player);
		// Waits until every thread the player opened has exited.
		AppRun.runUntil(() -> opened.stream().noneMatch(Thread::isAlive));
	}

	/** The threads now running a buffering or view-hour tracker's polling loop */
	static Set<Thread> trackerThreads() {
		Set<Thread> threads = new HashSet<>();
		// A thread counts if any frame of its live stack is in the first anonymous inner class of
		// either tracker.
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().matches("com\\.caltelix\\.player\\.state\\.(BufferingTracker|ViewHourTracker)\\$1")) threads.add(thread);
			}
		});
		return threads;
	}

	@Test
	public void aFailingStreamRestartsTwiceThenShowsTheErrorDialog() {
		LivePageTest.newProcess();
		Streams.install();
		// Preparing clip-1 always throws this IOException, so every attempt fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-1.m3u8"), new IOException("refused"));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		HomeActivity home = (HomeActivity) AppRun.start();
		AppRun.runUntil(() -> tapItem(home.getWindow().getDecorView(), "Harbour at dawn"));
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		// Waits for any DialogFragment to show, which is the error dialog.
		AppRun.runUntil(() -> player.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
		AppRun.screenshot(player, "player-error");
		// Three players: the first attempt plus two restarts.
		assertEquals(3, players.size());
		assertNotNull(HomePageTest.find(((DialogFragment) player.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DialogFragment).findFirst().get()).getDialog().getWindow().getDecorView(), "Playback failed too many times."));
	}
}
