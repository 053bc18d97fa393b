/*
 * Robolectric tests that drive a PlayerTracker through player callbacks and check the JSON events
 * it posts to the Collector started by Backend.start(). tracker() configures each tracker with a
 * customer key, the collector's URL and fixed movie metadata. events() polls Collector.events
 * until the movie's latest event is a stop, so each test ends with onStop(). kinds() turns events
 * into "type" or "type:mplyevnt" strings for comparing their order. All tests share one collector,
 * so each uses its own movie id.
 */
package com.caltelix.player.base;

import static org.junit.Assert.*;

import android.app.Application;

import com.caltelix.player.state.BufferingTracker.BufferingMode;
import com.caltelix.player.state.PlayerProperties;
import com.caltelix.player.state.PlayerState;
import com.caltelix.player.state.ViewHourTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.backend.Collector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerTrackerTest {
	/**
	 * The customer key that the collector accepts; refusedKeySendsNothing uses one it refuses.
	 */
	static final String KEY = "local";

	@BeforeClass
	public static void startCollector() throws Exception {
		// Started once for the whole class, so every test posts to the same Collector.
		Backend.start();
	}

	static PlayerTracker tracker(String key, String movieId) {
		PlayerTracker tracker = new PlayerTracker();
		// STLZ_MESSAGEFRONT_URL points the tracker at the collector, and the movieId shows up as
		// each event's mvid, which events() filters on.
		tracker.applyConfig(new PlayerProperties().setProperty("customerKey", key)
				.setProperty("STLZ_MESSAGEFRONT_URL", Collector.URL).setProperty("userId", "viewer")
				.setProperty("movieId", movieId).setProperty("movieName", "Nightfall")
				.setProperty("movieCategory", "Drama").setProperty("thumbnailImage", "http://img/1.jpg"));
		tracker.attach(RuntimeEnvironment.getApplication());
		return tracker;
	}

	/** The collector's events for a movie, once its stop event has come in. */
	static List<JSONObject> events(String movieId) throws Exception {
		// Polls every 50 ms for up to 20 s, because events reach the collector asynchronously.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			List<JSONObject> found = new ArrayList<>();
			// Takes a fresh snapshot of all collected events on each pass, keeping only those for
			// this movie.
			for (String event : Collector.events.toArray(new String[0])) {
				JSONObject json = new JSONObject(event);
				if (movieId.equals(json.optString("mvid"))) found.add(json);
			}
			// The wait ends only when the latest matching event is a stop; an earlier pass may see
			// a partial list.
			if (!found.isEmpty() && "stop".equals(found.get(found.size() - 1).optString("mplyevnt"))) return found;
		}
		throw new AssertionError("no stop event for " + movieId);
	}

	static List<String> kinds(List<JSONObject> events, String... only) {
		List<String> kinds = new ArrayList<>();
		for (JSONObject event : events) {
			// An event of type mplyevent with mplyevnt pause gives "mplyevent:pause"; an event of
			// type vh with no mplyevnt gives "vh".
			String kind = event.optString("type") + (event.has("mplyevnt") ? ":" + event.optString("mplyevnt") : "");
			// Filters on type alone, e.g. only = {"vh", "efview"} keeps just those two types.
			if (only.length == 0 || Arrays.asList(only).contains(event.optString("type"))) kinds.add(kind);
		}
		return kinds;
	}

	@Test
	public void playSessionReachesTheCollector() throws Exception {
		PlayerTracker tracker = tracker(KEY, "m-job");
		tracker.onLoadStart();
		// These 20 ms sleeps give each measured span, such as loading to ready, a lower bound that
		// the asserts below check.
		Thread.sleep(20);
		tracker.onPlayerReady();
		tracker.onResume();
		Thread.sleep(20);
		tracker.onPlay();
		Thread.sleep(20);
		tracker.onPause();
		tracker.onResume();
		Thread.sleep(20);
		tracker.onPlay();
		// Seek buffering is started directly on the buffering controller, with no player callback
		// behind it.
		tracker.bufferingController.startBuffering(BufferingMode.SEEK_BUFFERING);
		Thread.sleep(20);
		tracker.onPlay();
		tracker.onStop();

		List<JSONObject> events = events("m-job");
		// The expected sequence is: ready; initial buffering and its iBuf total; first play; a vh
		// flushed before the pause; buffering after the resume and its Buf total; play; seek
		// buffering and its skBuf total; a second vh; then stop.
		assertEquals(Arrays.asList("plyRdy", "mplyevent:iBufStart", "mplyevent:iBufEnd", "iBuf", "mplyevent:firstPlay",
				"vh", "mplyevent:pause", "mplyevent:bufStart", "mplyevent:bufEnd", "Buf", "mplyevent:play",
				"mplyevent:skBufStart", "mplyevent:skBufEnd", "skBuf", "vh", "mplyevent:stop"), kinds(events));
		// The key was checked with the collector before any events were accepted.
		assertTrue(Collector.checked.contains(KEY));
		JSONObject ready = events.get(0);
		// tPld covers at least the 20 ms sleep between onLoadStart and onPlayerReady.
		assertTrue(ready.getLong("tPld") >= 20);
		assertEquals("http://img/1.jpg", ready.getString("img"));
		// Every event repeats the configured customer, user and movie fields and the same v
		// string.
		for (JSONObject event : events) {
			assertEquals(KEY, event.getString("ckey"));
			assertEquals("viewer", event.getString("uid"));
			assertEquals("Nightfall", event.getString("mvn"));
			assertEquals("Drama", event.getString("mvctg"));
			assertEquals("0.9.7", event.getString("v"));
		}
		// Index 6 is the pause event.
		assertEquals("V0000", events.get(6).getString("spos"));
		// Indexes 3, 9, 13 and 5 are iBuf, Buf, skBuf and the first vh, and each spans one 20 ms
		// sleep. Some totals arrive as strings and one as a number, hence parseLong versus
		// getLong.
		assertTrue(Long.parseLong(events.get(3).getString("tIBuf")) >= 20);
		assertTrue(Long.parseLong(events.get(9).getString("tBuf")) >= 20);
		assertTrue(events.get(13).getLong("tSkBuf") >= 20);
		assertTrue(Long.parseLong(events.get(5).getString("tVH")) >= 20);
	}

	@Test
	public void refusedKeySendsNothing() throws Exception {
		// Same setup, but with a key the collector refuses.
		PlayerTracker refused = tracker("not-a-customer", "m-refused");
		refused.onPlayerReady();
		refused.onStop();
		// A second tracker with the accepted key gives events() a stop to wait for before the
		// check below that nothing for m-refused arrived.
		tracker(KEY, "m-after").onStop();

		events("m-after");
		// The refused key was still checked with the collector, yet none of its events got
		// through.
		assertTrue(Collector.checked.contains("not-a-customer"));
		for (String event : Collector.events.toArray(new String[0])) {
			assertFalse(event.contains("m-refused"));
		}
	}

	@Test
	public void bufferingTimeIsFlushedPerModeAtTheModeChange() throws Exception {
		PlayerTracker tracker = tracker(KEY, "m-buf");
		long start = System.currentTimeMillis();
		tracker.bufferingController.startBuffering(BufferingMode.INITIAL_BUFFERING);
		Thread.sleep(100);
		long change = System.currentTimeMillis();
		tracker.bufferingController.startBuffering(BufferingMode.SEEK_BUFFERING);
		Thread.sleep(50);
		tracker.onStop();
		long end = System.currentTimeMillis();

		List<JSONObject> events = events("m-buf");
		// Switching mode closes the open span, with its End event and total, before the new mode's
		// Start.
		assertEquals(Arrays.asList("mplyevent:iBufStart", "mplyevent:iBufEnd", "iBuf", "mplyevent:skBufStart",
				"mplyevent:skBufEnd", "skBuf", "mplyevent:stop"), kinds(events));
		long initial = Long.parseLong(events.get(2).getString("tIBuf"));
		long seek = events.get(5).getLong("tSkBuf");
		// Initial buffering is flushed at the switch to seek mode. So it is at least the 100 ms
		// slept and at most the measured start-to-change time plus 1 ms for clock rounding. Seek
		// buffering is bounded in the same way by change and end.
		assertTrue(initial >= 100 && initial <= change - start + 1);
		assertTrue(seek >= 50 && seek <= end - change + 1);
	}

	@Test
	public void viewHoursSkipAnIntervalPastTheEventGapButEffectiveViewsCountIt() throws Exception {
		PlayerTracker tracker = tracker(KEY, "m-vh");
		tracker.onPlayerReady();
		tracker.onResume();
		tracker.onPlay();
		// Moves ViewHourTracker's shared lastTime back 12 s, so the play span that ends at onPause
		// measures about 12 s.
		ViewHourTracker.lastTime -= 12000;
		tracker.onPause();
		tracker.onResume();
		tracker.onPlay();
		Thread.sleep(30);
		tracker.onStop();

		List<JSONObject> events = events("m-vh");
		// The stretched span sends no vh but still yields two efview events; only the last 30 ms
		// play span, closed by onStop, produces a vh.
		assertEquals(Arrays.asList("efview", "efview", "vh"), kinds(events, "vh", "efview"));
		List<JSONObject> timed = new ArrayList<>();
		for (JSONObject event : events) if (event.has("efview") || event.has("tVH")) timed.add(event);
		// The two effective-view marks arrive in ascending order, both reached by the 12 s span.
		assertEquals("vh5s", timed.get(0).getString("efview"));
		assertEquals("vh10s", timed.get(1).getString("efview"));
		assertTrue(Long.parseLong(timed.get(2).getString("tVH")) >= 30);
	}

	@Test
	public void stateMachineTransitionsPostEachChangeOnce() throws Exception {
		PlayerTracker tracker = tracker(KEY, "m-state");
		// A new tracker starts in LOADING_PLAYER.
		assertEquals(PlayerState.LOADING_PLAYER, tracker.stateMachine.state);
		tracker.onPlayerReady();
		tracker.onResume();
		assertEquals(PlayerState.INITIAL_BUFFERING, tracker.stateMachine.state);
		tracker.onPlay();
		// Each repeated onPlay, onPause and onResume call repeats the current state, and the event
		// list below shows it posts nothing more.
		tracker.onPlay();
		assertEquals(PlayerState.FIRST_PLAY, tracker.stateMachine.state);
		tracker.onPause();
		tracker.onPause();
		tracker.onResume();
		tracker.onResume();
		// onResume after a pause leads to BUFFERING, not PLAY.
		assertEquals(PlayerState.BUFFERING, tracker.stateMachine.state);
		tracker.onPlay();
		assertEquals(PlayerState.PLAY, tracker.stateMachine.state);
		tracker.onStop();
		assertEquals(PlayerState.STOP, tracker.stateMachine.state);

		List<JSONObject> events = events("m-state");
		// Each transition appears once despite the doubled calls.
		assertEquals(Arrays.asList("mplyevent:iBufStart", "mplyevent:iBufEnd", "mplyevent:firstPlay", "mplyevent:pause",
				"mplyevent:bufStart", "mplyevent:bufEnd", "mplyevent:play", "mplyevent:stop"), kinds(events, "mplyevent"));
		String previous = "none";
		for (JSONObject event : events) {
			if (!event.has("mplyevnt")) continue;
			// pmplyevnt names the previous state event, "none" for the first, so the state events
			// form one unbroken chain.
			assertEquals(previous, event.getString("pmplyevnt"));
			previous = event.getString("mplyevnt");
		}
	}
}
