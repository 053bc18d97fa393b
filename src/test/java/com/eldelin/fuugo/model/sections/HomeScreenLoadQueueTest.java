/*
 * Drives HomeScreenLoadQueue against the Backend feed server. load() enqueues one screen, starts
 * the queue, and pumps the main looper until the listener reports either the loaded screens or an
 * Error. The tests cover a feed found through a datasets index, and falling back to the payload
 * held in lastSourceUrl when a request is refused or times out. They also cover error codes for
 * malformed or missing data, and an XML feed read through LocalDataSource.
 */
package com.eldelin.fuugo.model.sections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eldelin.fuugo.d.factory.FeedJsonParser;
import com.eldelin.fuugo.impl.factory.xml.LocalDataSource;
import com.eldelin.fuugo.utils.Error;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.backend.Feed;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeScreenLoadQueueTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	/** Loads the screen through a queue and returns what it reported: the loaded screens or the Error. */
	static Object load(HomeScreenValidator validator, boolean datasets, HomeScreen screen) throws Exception {
		// Whichever callback fires last fills the slot. If it is still null after ten seconds, the
		// assertion below fails.
		final Object[] report = new Object[1];
		HomeScreenLoadQueue queue = new HomeScreenLoadQueue(validator, new HomeScreenLoadQueue.QueueListener() {
			@Override
			public void onLoadFailed(Error error, HomeScreen restrictedScreen) {
				report[0] = error;
			}

			@Override
			public void onAllLoaded(Vector<HomeScreen> loadedScreens) {
				report[0] = loadedScreens;
			}
		}, datasets);
		// The screen must be enqueued before startLoading, or the queue would start with nothing
		// to load.
		queue.enqueue(screen);
		queue.startLoading();
		for (long end = System.currentTimeMillis() + 10000; report[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no report", report[0]);
		return report[0];
	}

	/**
	 * Each page adds its name, type and id with no separators, so page 10 named Home of type 0
	 * reads "Home010".
	 */
	static String titles(HomeScreen screen) {
		StringBuilder titles = new StringBuilder();
		for (Page page : screen.pages) {
			titles.append(page.name).append(page.type).append(page.getId()).append(' ');
		}
		return titles.toString().trim();
	}

	@Test
	public void loadsTheFeedNamedByTheDatasetsIndex() throws Exception {
		HomeScreen screen = new HomeScreen(Feed.URL, "main", "datasets.json");
		Vector<?> loaded = (Vector<?>) load(new FeedJsonParser(), true, screen);
		// The queue fills the given screen in place and reports that same instance.
		assertSame(screen, loaded.firstElement());
		assertEquals("Home010 Live120 Catalog330", titles(screen));
		assertEquals(300000L, screen.cacheDuration);
		// After a good load, lastSourceUrl holds the feed's full text, identical to the file.
		assertEquals(Backend.readData("feed/main/homescreen.json"), screen.lastSourceUrl);
	}

	@Test
	public void refusedOrTimedOutRequestFallsBackToTheLastGoodPayload() throws Exception {
		// The status query makes the server answer with that HTTP status. The details of the
		// resulting error echo it in parentheses.
		for (String status : new String[] {"403", "408"}) {
			HomeScreen screen = new HomeScreen(Feed.URL, "main", "homescreen.json?status=" + status);
			screen.lastSourceUrl = Backend.readData("feed/main/homescreen.json");
			// For 403 and 408, a screen that holds an earlier payload still loads from it. The
			// same request without one fails with 2001.
			assertTrue(load(new FeedJsonParser(), true, screen) instanceof Vector);
			assertEquals("Home010 Live120 Catalog330", titles(screen));

			Error error = (Error) load(new FeedJsonParser(), true, new HomeScreen(Feed.URL, "main", "homescreen.json?status=" + status));
			assertEquals(2001, error.code);
			assertEquals("(" + status + ")", error.details);
		}
		// A 500 is not covered by the fallback: even with a saved payload the load fails, with
		// details "(500)".
		HomeScreen failing = new HomeScreen(Feed.URL, "main", "homescreen.json?status=500");
		failing.lastSourceUrl = Backend.readData("feed/main/homescreen.json");
		assertEquals("(500)", ((Error) load(new FeedJsonParser(), true, failing)).details);
	}

	@Test
	public void malformedFeedOrIndexFailsWith2002() throws Exception {
		Error error = (Error) load(new FeedJsonParser(), true, new HomeScreen(Feed.URL, "main", "broken.json"));
		assertEquals(2002, error.code);
		assertEquals("com.eldelin.fuugo.homescreenloader.error.reason.malformed.xml", error.message);
		// A request answered with the index in place of a feed fails with 2002, like broken.json.
		// A feed name that cannot be fetched fails with 2001 instead.
		assertEquals(2002, ((Error) load(new FeedJsonParser(), true, new HomeScreen(Feed.URL, "main", "homescreen.json?as=datasets.json"))).code);
		assertEquals(2001, ((Error) load(new FeedJsonParser(), true, new HomeScreen(Feed.URL, "none", "datasets.json"))).code);
	}

	@Test
	public void xmlFeedLoadsThroughLocalDataSource() throws Exception {
		HomeScreen screen = new HomeScreen(Feed.URL, "main", "homescreen.xml");
		// With datasets false, no index is looked up and the named file is read directly; the XML
		// feed has two pages, not three.
		assertTrue(load(new LocalDataSource(), false, screen) instanceof Vector);
		assertEquals("Home010 Live120", titles(screen));
		Section clips = screen.findPage(10).findSection(11);
		assertEquals(2, clips.getItems().size());
		assertEquals("http://127.0.0.1:8765/feed/media/clip-1.m3u8", clips.getItems().firstElement().getUrl());
		// The XML form carries the same section flags as the JSON feed, and navigation reads 1
		// here too.
		assertEquals(1, clips.flags.navigation);
	}
}
