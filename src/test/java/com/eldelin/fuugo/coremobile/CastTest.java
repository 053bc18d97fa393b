/*
 * Robolectric tests that open players for catalog items, cast them by tapping the media-route menu
 * item, and check what the VideoCastManager reports, what the player screens show and how playback
 * comes back to the phone. castClip starts the app and taps the clip's card. cast then builds the
 * player from the intent the app started and taps the route button, while startApp and play let a
 * test open players directly. The static screen and started fields carry the last player built and
 * the last intent polled between these helpers, so cast must run before a test touches screen.
 * LivePageTest.newProcess runs after every test, and the smart-memory test also empties the stub
 * server's saved positions.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.coremobile.ui.player2.PlayerController;
import com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout;
import com.eldelin.fuugo.d.factory.CatalogParser;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The fixed 411x731 dp xxhdpi screen keeps layout positions and screenshots the same on every run,
 * and native graphics mode lets the screenshots hold real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastTest {

	/**
	 * The stream of the "Harbour at dawn" clip. cast registers it with ShadowMediaPlayer as 95000
	 * ms long, and the first test expects it as the content id on the receiver.
	 */
	static final String CLIP = "http://127.0.0.1:8765/feed/media/clip-1.m3u8";

	/**
	 * The controller of the player that the latest cast call built. It is replaced on each call,
	 * and tests use it to pause, stop or destroy that player.
	 */
	static ActivityController<? extends Activity> screen;
	/**
	 * A one-element array, because a runUntil lambda cannot assign a captured local but can store
	 * into an array slot. It holds the most recent started intent the helpers polled.
	 */
	private static final Intent[] started = new Intent[1];

	/** Later tests start without the items these ones parsed and played */
	@After
	public void endProcess() {
		// This runs after failing tests too, so the next test never sees this test's parsed items.
		LivePageTest.newProcess();
	}

	@Test
	public void castsTheClipAndComesBack() throws Exception {
		// castClip returns only after the clip is loaded on the receiver, so the assertions below
		// read a live remote session.
		PlayerActivity player = castClip(PlayerActivity.class);
		VideoCastManager device = player.castManager;
		MediaInfo media = device.getRemoteMediaInformation();
		assertEquals(CLIP, media.getContentId());
		// The stream is an m3u8 playlist, so it goes out as HLS. Compare the last cast test, where
		// a stream that is no playlist is sent as video/MP2T.
		assertEquals("application/x-mpegURL", media.getContentType());
		assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
		assertEquals("Harbour at dawn", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
		// The custom data carries the id of the player's current video, which ties the receiver's
		// item back to the local one.
		assertEquals(player.currentVideo.getId(), media.getCustomData().getInt("fuugo.video.id"));
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlaybackStatus());

		// the cast fragment and the mini controller show what the receiver plays
		assertEquals("Harbour at dawn", ((TextView) player.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Boats leave the harbour.", ((TextView) player.findViewById(R.id.textView2)).getText().toString());
		View mini = player.findViewById(R.id.castMiniController);
		assertEquals(View.VISIBLE, mini.getVisibility());
		AppRun.screenshot(player, "cast-remote");

		// This view comes from the cast companion library's resources, not the app's own R.
		View playPause = mini.findViewById(com.google.sample.castcompanionlibrary.R.id.playPauseView);
		playPause.performClick();
		// One second of main-looper time lets the pause request and the status update that follows
		// run before the check.
		idle(1);
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlaybackStatus());
		playPause.performClick();
		idle(1);
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlaybackStatus());

		// drag the mini controller's seek bar to 0:50
		PlayerController controller = (PlayerController) mini.findViewById(R.id.player_control);
		SeekBar bar = (SeekBar) controller.findViewById(R.id.player_control_seek_bar2);
		// Start tracking, set the progress, then stop tracking: this is the call order of a real
		// drag. 50000 ms on the bar is 0:50.
		controller.onStartTrackingTouch(bar);
		bar.setProgress(50000);
		controller.onStopTrackingTouch(bar);
		// idle() runs the posted tasks without moving the clock, so the seek reaches the device
		// before its position is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50000, device.getCurrentMediaPosition());
		// Ten seconds of looper time pass while casting, before the disconnect.
		idle(10);

		// the route button again: the receiver plays on by itself and playback comes home
		tapCastButton(player);
		idle(1);
		// The device is disconnected, yet its last status stays PLAYING: the receiver goes on
		// playing without the phone.
		assertFalse(device.isConnected());
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlaybackStatus());
		assertEquals(ChromeCaster.CastMode.LOCAL, player.getCastMode());
		assertEquals(View.GONE, mini.getVisibility());
		// The remote fragment stays in the manager, only hidden, and the local one comes back into
		// view.
		assertTrue(player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.remote.player").isHidden());
		assertTrue(player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player").isVisible());
		AppRun.screenshot(player, "cast-back-local");
	}

	@Test
	public void player2ShowsTheCastFragmentWhileCasting() throws Exception {
		// castClip sets app state 2 for PlayerActivity2, so the app opens this player for the
		// clip.
		PlayerActivity2 player = castClip(PlayerActivity2.class);
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, player.castManager.getPlaybackStatus());
		assertEquals("Harbour at dawn", ((TextView) player.findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.VISIBLE, player.findViewById(R.id.castMiniController).getVisibility());
		AppRun.screenshot(player, "cast-remote-player2");
		// the mini controller sits above the video selector, whose cards stay whole and tappable
		View selector = player.findViewById(R.id.video_selector);
		// The mini controller's bottom edge must not reach below the selector's top edge, so the
		// two never overlap.
		assertTrue(player.findViewById(R.id.castMiniController).getBottom() <= selector.getTop());
		// The selector is exactly as tall as its gallery, so no card is cut off.
		assertEquals(selector.findViewById(R.id.section_gallery).getHeight(), selector.getHeight());
		tapCastButton(player);
		idle(1);
		assertEquals(ChromeCaster.CastMode.LOCAL, player.getCastMode());
		assertTrue(player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player").isVisible());
	}

	@Test
	public void aPlayerOpenedWhileCastingTakesTheSessionOver() throws Exception {
		// Only the backend and the splash screen start here. play then opens the player directly,
		// without a tap on a card.
		startApp();
		play("Harbour at dawn", PlayerActivity.class);
		cast(PlayerActivity.class);
		// The first player goes away fully, so the next player must pick up the running session by
		// itself.
		screen.pause().stop().destroy();
		play("Mountain pass", PlayerActivity.class);
		// Polls for the intent that play just sent.
		AppRun.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		PlayerActivity youTubeItem = Robolectric.buildActivity(PlayerActivity.class, started[0]).setup().get();
		idle(1);
		// The new player starts in REMOTE mode with the remote fragment shown, without a tap on
		// the route button.
		assertEquals(ChromeCaster.CastMode.REMOTE, youTubeItem.getCastMode());
		assertTrue(youTubeItem.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.remote.player").isVisible());
	}

	@Test
	public void theCatalogPageOpensWhileCasting() throws Exception {
		PlayerActivity player = castClip(PlayerActivity.class);
		// the user leaves the player for the catalog page (no mini controller in its layout); the receiver plays on
		screen.pause();
		MobileApplication app = (MobileApplication) player.getApplication();
		// Takes the first home-screen page whose type is 3. get() throws if there is none.
		ActivityRouter.openPage(player, app.getHomeScreenItems().stream().filter(page -> page.type == 3).findFirst().get());
		CatalogHomeActivity catalog = AppRun.next(CatalogHomeActivity.class);
		screen.stop().destroy();
		assertEquals(ChromeCaster.CastMode.REMOTE, catalog.getCastMode());
		// the route button twice: the clip loads again from the catalog page, and the task after the load runs
		tapCastButton(catalog);
		idle(1);
		tapCastButton(catalog);
		idle(1);
		assertEquals(ChromeCaster.CastMode.REMOTE, catalog.getCastMode());
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, catalog.castManager.getPlaybackStatus());
	}

	@Test
	public void aLostRightStopsTheRemotePlaybackLeftRunning() throws Exception {
		PlayerActivity2 player = castClip(PlayerActivity2.class);
		VideoCastManager device = player.castManager;
		// the user leaves the player; the receiver plays on
		screen.pause().stop();
		idle(1);
		// SUBSCRIBED leaves the remote playback running. SUBSCRIPTION_REQUIRED then stops it, and
		// the idle reason is CANCELED.
		interrupt(player, AuthorizationResult.SUBSCRIBED);
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlaybackStatus());
		interrupt(player, AuthorizationResult.SUBSCRIPTION_REQUIRED);
		assertEquals(MediaStatus.PLAYER_STATE_IDLE, device.getPlaybackStatus());
		assertEquals(MediaStatus.IDLE_REASON_CANCELED, device.getIdleReason());
	}

	@Test
	public void aStreamThatIsNoPlaylistCastsAsATransportStream() throws Exception {
		// As in cast, the route button needs this package to appear installed.
		install("com.google.android.gms");
		java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
		LiveHomeActivity live = LivePageTest.openLivePage(players);
		LivePageTest.tap(HomePageTest.find(live.findViewById(R.id.section_flipper), "Sports"));
		// Polls until the newest media player the live page created has taken the Sports stream.
		AppRun.runUntil(() -> DataSource.toDataSource("octoshape://streams.example/sports").equals(players.get(players.size() - 1).getDataSource()));
		tapCastButton(live);
		idle(2);
		MediaInfo media = live.castManager.getRemoteMediaInformation();
		assertEquals("octoshape://streams.example/sports", media.getContentId());
		// The stream is no m3u8 playlist, so it is sent as MPEG transport stream and marked live
		// instead of buffered.
		assertEquals("video/MP2T", media.getContentType());
		assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
	}

	/** A position saved on leaving playback is offered again at the next start: in "Continue watching", and the player resumes there. */
	@Test
	public void aSavedPositionIsOfferedAgainAtTheNextStart() throws Exception {
		// The finally block empties the stub server's positions even when an assertion fails.
		try {
			Activity home = HomePageTest.start();
			MobileApplication app = (MobileApplication) home.getApplication();
			AsyncSection memory = app.getLoadedSmartMemory();
			assertTrue(memory.loaded);
			// On a first start the smart-memory section has loaded and holds nothing.
			assertTrue(memory.getItems().isEmpty());
			// what a cast disconnect at 0:50 does with the clip (CastPlayerActivity.updateSmartMemory)
			Item clip = app.getHomeScreenItems().firstElement().sections.firstElement().getItems().firstElement();
			assertEquals("Harbour at dawn", clip.getMetadata(Item.MetadataKey.TITLE));
			// Saves 50000 ms of 95000 ms, the same length the shadow player reports for CLIP.
			MediaItemFactory.savePosition(clip, 50000, 95000);
			app.updateLocalSmartMemory(clip);
			// Only the remote update reaches the server, so the poll below waits until the
			// server's answer names the clip.
			app.updateRemoteSmartMemory(clip);
			// The local memory holds the clip object itself, at the front.
			assertSame(clip, memory.getSmartMemory().firstElement());
			AppRun.runUntil(() -> remembered().contains("clip-1"));

			// the next start (a new process) fetches the section from the server; its card plays from 0:50
			LivePageTest.newProcess();
			CatalogParser.enableCache();
			// CLIP gets its 95 s length again, so the saved 0:50 lies inside the stream.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(95000, 0));
			Activity again = HomePageTest.start();
			((MobileApplication) again.getApplication()).state = 2;
			// The app state was set to 2 just above, so the tap opens PlayerActivity2. The
			// one-element array lets the poll keep the gallery it found.
			View[] gallery = new View[1];
			// Until the section has loaded, gallery returns null or the tap fails, so the poll
			// retries both.
			AppRun.runUntil(() -> (gallery[0] = gallery(again.getWindow().getDecorView())) != null && PlayerTest.tapItem(gallery[0], "Harbour at dawn"));
			AppRun.screenshot(again, "continue-watching");
			PlayerActivity2 player = AppRun.next(PlayerActivity2.class);
			AppRun.runUntil(() -> Player2Test.mediaPlayer(player) != null && Player2Test.mediaPlayer(player).isPlaying());
			// once the picture shows the player goes to the saved position
			shadowOf(Player2Test.mediaPlayer(player)).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			shadowOf(Looper.getMainLooper()).idle();
			int position = Player2Test.mediaPlayer(player).getCurrentPosition();
			// Allows up to 5 s of play after the seek: 50000 passes, and so does 54999, but 55000
			// fails.
			assertTrue("resumed at " + position, position >= 50000 && position < 55000);
		} finally {
			// the next test starts with a server that remembers nothing
			((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(stubs.backend.SmartMemory.class, "positions")).clear();
		}
	}

	/** The smart-memory server's answer for this device (no user signed in) */
	private static String remembered() {
		// The authentication id is empty because no user is signed in. The whole body is read and
		// decoded as UTF-8.
		try (java.io.InputStream in = new java.net.URL(stubs.backend.SmartMemory.URL + "?type=get&authentication_id=").openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			// An IOException fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	/** The gallery of the smart-memory section */
	private static View gallery(View view) {
		// A depth-first search. A GallerySectionLayout counts only if its private section field
		// holds an AsyncSection; otherwise null is returned and its children are not searched.
		if (view instanceof GallerySectionLayout) {
			return ReflectionHelpers.getField(view, "section") instanceof AsyncSection ? view : null;
		}
		// The instanceof check in the loop condition skips leaf views. The first match in child
		// order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = gallery(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void interrupt(Activity activity, AuthorizationResult status) {
		// Sends the interrupt broadcast for video id 1 with the given status. One second of looper
		// time then lets the receiver act on it.
		activity.sendBroadcast(new Intent("com.eldelin.fuugo.core.event.interrupt.playback")
				.putExtra("com.eldelin.fuugo.core.video.id", 1).putExtra("com.eldelin.fuugo.core.video.status", status));
		idle(1);
	}

	/** The app started, the clip's card tapped on the first page, the cast button tapped and the clip loaded on the receiver. */
	static <T extends CastPlayerActivity> T castClip(Class<T> type) throws Exception {
		// commit() writes synchronously, so the dataset choice is stored before AppRun.start runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		Activity home = AppRun.start();
		// the player the code opens in state 2 (and in TV mode)
		((MobileApplication) home.getApplication()).state = type == PlayerActivity2.class ? 2 : 1;
		// Retries until the clip's card exists and the tap succeeds.
		AppRun.runUntil(() -> PlayerTest.tapItem(home.getWindow().getDecorView(), "Harbour at dawn"));
		// the player covers the home page
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
		return cast(type);
	}

	/** The player the app opened, the cast button tapped and the clip loaded on the receiver. */
	static <T extends CastPlayerActivity> T cast(Class<T> type) throws Exception {
		install("com.google.android.gms");
		// Registers CLIP as 95000 ms long. The smart-memory test saves its position against this
		// same length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(95000, 0));
		// getNextStartedActivity pops the intent from the queue, so each poll sees a newer start.
		AppRun.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// setup() takes the activity through create, start and resume to visible. The controller
		// is kept in screen for the tests.
		screen = Robolectric.buildActivity(type, started[0]).setup();
		T player = type.cast(screen.get());
		idle(2);
		tapCastButton(player);
		// idle() runs the tasks the tap posted, then one second more lets the load on the receiver
		// finish.
		shadowOf(Looper.getMainLooper()).idle();
		idle(1);
		return player;
	}

	static void install(String packageName) {
		// An empty PackageInfo with just the name is enough to make the package appear installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static void tapCastButton(Activity activity) {
		// A fresh menu each time: the activity inflates its options menu into it, then the route
		// item is clicked as a tap would do.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(R.id.media_route_menu_item)).click();
	}

	static void idle(int seconds) {
		// Moves the main looper's clock forward and runs every task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static void startApp() {
		try {
			// Starts the stub backend. An IOException fails the test.
			stubs.backend.Backend.start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		// The same launcher intent the system would send to the splash screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		// Waits until the splash screen starts the next screen and takes that intent off the
		// queue, so a later poll sees only the player.
		AppRun.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
	}

	/** What a tap on the item's card gives (PageLayout's dispatch): the player opened for it. */
	static void play(String title, Class<?> player) {
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		try {
			// Walks pages, then sections, then items in order and opens a player for the first
			// item whose title matches.
			for (Page page : app.getHomeScreenItems()) {
				for (Section section : page.sections) {
					for (Item item : section.items) {
						if (title.equals(item.getMetadata(Item.MetadataKey.TITLE))) {
							// The start comes from the application, not from an activity, so
							// Android requires FLAG_ACTIVITY_NEW_TASK.
							Intent intent = new Intent(app, player).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("com.eldelin.fuugo.core.extras.id.player.config", ActivityRouter.selectPlayerConfig(item));
							// Items of an AsyncSection get a content-item address. All others get
							// a selected-section address.
							intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", section instanceof AsyncSection
									? DataAddress.forContentItem(page.getId(), section.getId(), item.getId())
									: DataAddress.forSelectedSection(page.getId(), section.getId(), item.getId()));
							app.startActivity(intent);
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception while building or starting the intent fails the test.
			throw new AssertionError(e);
		}
		// Reached only when no item on any page has the title.
		fail("no item " + title);
	}
}
