/*
 * Runs the live EPG and smart-memory requests against the Backend server, which is started once
 * for the class. get() sends a request and pumps the main looper until the listener fires or ten
 * seconds pass. load() does the same for a BackgroundLoader and waits for a successful
 * onItemChanged. midnight() builds the local day boundaries the EPG answers are checked against.
 * The tests check the raw EPG JSON, the programmes a Channel receives through the loader, and the
 * ordered list PlaylistLoader builds from entries written by watched().
 */
package com.eldelin.fuugo.data.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eldelin.fuugo.core.account.Account;
import com.eldelin.fuugo.coremobile.LivePageTest;
import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.core.account.PlaylistLoader;
import com.eldelin.fuugo.d.factory.CatalogParser;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.utils.TimeFormat;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.backend.SmartMemory;

/** The live and player job's requests: a channel's EPG day and the remote smart memory, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LivePlayerBackendTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
		LivePageTest.newProcess();
	}

	/**
	 * Returns null when no answer arrives within the ten seconds.
	 */
	static HttpResponse get(HttpRequest request) throws Exception {
		// A one-element array lets the anonymous listener hand back the response, since it can
		// only capture final locals.
		final HttpResponse[] reply = new HttpResponse[1];
		request.execute(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean success) {
				reply[0] = response;
			}
		});
		// Each pass idles the main looper so that tasks posted to it, such as the listener call,
		// can run. The thread sleeps 20 ms between passes and stops after 10000 ms.
		for (long end = System.currentTimeMillis() + 10000; reply[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reply[0];
	}

	/**
	 * With a day, the date parameter is that moment in epoch milliseconds, such as tomorrow at
	 * noon. Without a day, no date is sent and the answer spans the channel's whole window.
	 */
	static HttpRequest epg(Calendar day) {
		HttpRequest request = new HttpRequest(Backend.BASE + "/epg/channel-1.json");
		if (day != null) {
			request.addParam("date", String.valueOf(day.getTimeInMillis()));
		}
		return request;
	}

	/** Midnight days from today on */
	static Date midnight(int days) {
		// Calendar.getInstance uses the default zone. The time fields are zeroed before the days
		// are added, so midnight(-1) is yesterday at 00:00:00.000, and adding to DAY_OF_YEAR
		// carries into month and year.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar.getTime();
	}

	@Test
	public void epgAnswersTheDayAskedForOrTheChannelsWholeWindow() throws Exception {
		Calendar tomorrowNoon = Calendar.getInstance();
		tomorrowNoon.setTime(midnight(1));
		// Noon sits well inside tomorrow, so the date asked for belongs to that day alone.
		tomorrowNoon.add(Calendar.HOUR_OF_DAY, 12);
		JSONArray day = new JSONObject(get(epg(tomorrowNoon)).body).getJSONArray("content");
		Date at = midnight(1);
		// Each programme must start where the previous one ended, beginning at midnight(1), so the
		// day has no gaps. An empty array leaves at at midnight(1) and fails the next check.
		for (int i = 0; i < day.length(); i++) {
			assertEquals(at, TimeFormat.parse(day.getJSONObject(i).getString("start")));
			at = TimeFormat.parse(day.getJSONObject(i).getString("end"));
		}
		assertEquals(midnight(2), at);
		assertEquals("Morning news", day.getJSONObject(0).getJSONArray("txt").getJSONObject(0).getString("title"));

		// channel-1: epg_past 1, epg_future 7
		JSONArray window = new JSONObject(get(epg(null)).body).getJSONArray("content");
		// With one past and seven future days, the window runs from midnight(-1) to midnight(7):
		// days -1 through 6, eight days in all.
		assertEquals(midnight(-1), TimeFormat.parse(window.getJSONObject(0).getString("start")));
		assertEquals(midnight(7), TimeFormat.parse(window.getJSONObject(window.length() - 1).getString("end")));
		// Tomorrow noon plus seven days is past midnight(7), the end of the window, so that day
		// has no programmes.
		tomorrowNoon.add(Calendar.DAY_OF_YEAR, 7);
		assertEquals(0, new JSONObject(get(epg(tomorrowNoon)).body).getJSONArray("content").length());
		assertEquals(404, get(new HttpRequest(Backend.BASE + "/epg/none.json")).getStatusCode());
	}

	/** Has the loader load item (value: the day, or null) and waits until its listener hears the answer */
	static void load(BackgroundLoader loader, Item item, Object value) throws Exception {
		// heard stores the success flag, so an unsuccessful answer leaves the wait running until
		// the deadline and then fails the assertion.
		final boolean[] heard = new boolean[1];
		ItemObserver listener = new ItemObserver() {
			@Override
			public void onItemChanged(ItemObserver observer, Item changed, boolean success) {
				heard[0] = success;
			}
		};
		// The listener is registered before the load starts and removed afterwards, so later loads
		// on the same loader, such as those in SearchBackendTest, do not reach it.
		loader.addListener(listener);
		if (value == null) {
			loader.clearProperty(item);
		} else {
			loader.setProperty(item, value);
		}
		for (long end = System.currentTimeMillis() + 10000; !heard[0] && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		loader.removeListener(listener);
		assertTrue("loaded", heard[0]);
	}

	@Test
	public void channelEpgLoadsThroughTheBackgroundLoaderAsProgrammes() throws Exception {
		// Same channel data as the feed's channel-1: a guide URL, one past day and seven future
		// days.
		String channel1 = "{\"uid\":\"channel-1\",\"epg_url\":\"" + Backend.BASE + "/epg/channel-1.json\",\"epg_id\":\"news24\",\"epg_past\":\"1\",\"epg_future\":\"7\"}";
		Channel channel = (Channel) CatalogParser.parseLivestream(new JSONObject(channel1));
		Calendar tomorrowNoon = Calendar.getInstance();
		tomorrowNoon.setTime(midnight(1));
		tomorrowNoon.add(Calendar.HOUR_OF_DAY, 12);
		BackgroundLoader loader = new BackgroundLoader();
		load(loader, channel, tomorrowNoon.getTime());
		ScheduledItem first = (ScheduledItem) channel.getPrograms().firstElement();
		assertEquals("Morning news", first.getMetadata(Item.MetadataKey.TITLE));
		assertEquals(midnight(1), first.getStartTime());
		// 120 * 60000 is 7,200,000 ms, so the first programme lasts two hours.
		assertEquals(120 * 60000, first.getDuration());
		assertEquals(midnight(2), channel.getLatestEnd());
		assertNull("no rating systems, no rating", first.getParentalRating());
		// The EPG start is the moment asked for, tomorrow at noon, not the midnight that opens the
		// day.
		assertEquals(tomorrowNoon.getTime(), channel.getEpgStart());

		// the whole window: the EPG start is the last day loaded
		Channel window = (Channel) CatalogParser.parseLivestream(new JSONObject(channel1));
		// A fresh Channel parsed from the same JSON starts with no programmes, so the window load
		// is not mixed with the day loaded above.
		load(loader, window, null);
		assertEquals(midnight(-1), ((ScheduledItem) window.getPrograms().firstElement()).getStartTime());
		assertEquals(midnight(7), window.getLatestEnd());
		// The last day loaded runs from midnight(6) to midnight(7), so it lies six days from now.
		assertEquals(6, TimeFormat.daysBetween(new Date(), window.getEpgStart()));
		assertTrue(loader.isActive());
	}

	/**
	 * Records 60000 ms of a 95000 ms item for the user, adds playlist_id only when one is given,
	 * and requires status 200.
	 */
	static void watched(String user, String content, String playlist) throws Exception {
		HttpRequest request = new HttpRequest(SmartMemory.URL);
		request.addParam("type", "set");
		request.addParam("authentication_id", user);
		request.addParam("content_id", content);
		request.addParam("timems", "60000");
		request.addParam("durationms", "95000");
		if (playlist != null) {
			request.addParam("playlist_id", playlist);
		}
		assertEquals(200, get(request).getStatusCode());
	}

	@Test
	public void smartMemoryGivesTheUsersItemsLastWatchedFirst() throws Exception {
		// User-1 writes clip-1, pl-1-a and clip-1 again, while user-2 writes movie-1. User-1's
		// list should therefore hold two entries, with clip-1 first because it was written last.
		watched("user-1", "clip-1", null);
		watched("user-1", "pl-1-a", "pl-1");
		watched("user-2", "movie-1", null);
		watched("user-1", "clip-1", null);
		Application application = RuntimeEnvironment.getApplication();
		// commit writes the preference before Account reads it. The stored id user-1 decides whose
		// entries come back, so movie-1 from user-2 is left out.
		application.getSharedPreferences("account", 0).edit().putString("auth", "user-1").commit();
		AuthManager auth = new AuthManager();
		auth.provider = new Account(application);
		MediaItemFactory.enableSmartMemory();
		ItemContainer memory = (ItemContainer) CatalogParser.parsePlaylist(new JSONObject("{\"uid\":\"memory\",\"txt\":[{\"title\":\"Continue\"}]}"));
		final boolean[] heard = new boolean[1];
		PlaylistLoader loader = new PlaylistLoader(auth, SmartMemory.URL);
		// as CoreApplication registers for the first answer: removing another observer keeps this one
		loader.addListener(new ItemObserver() {
			@Override
			public void onItemChanged(ItemObserver observer, Item item, boolean success) {
				heard[0] = success;
			}
		});
		loader.removeListener(null);
		// Clearing the property starts the load of the memory container, which the loop below
		// waits for.
		loader.clearProperty(memory);
		for (long end = System.currentTimeMillis() + 10000; !heard[0] && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the listener hears the list", heard[0]);
		assertEquals(2, memory.getItems().size());
		// clip-1 comes back as "Harbour at dawn" with the 60000 progress written above; pl-1-a
		// comes back as "Old town" and keeps its playlist id.
		assertEquals("Harbour at dawn", memory.getItems().get(0).getMetadata(Item.MetadataKey.TITLE));
		assertEquals(60000, memory.getItems().get(0).findPosition(Item.MetadataKey.PROGRESS, 0));
		assertEquals("Old town", memory.getItems().get(1).getMetadata(Item.MetadataKey.TITLE));
		assertEquals("pl-1", memory.getItems().get(1).getMetadata(Item.MetadataKey.PLAYLIST_ID));
	}
}
