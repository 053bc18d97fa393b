/*
 * Queries the Backend search service directly and through a BackgroundLoader. search() sends the
 * query, the fixed type "clip, event" and a start offset. It pumps the main looper until the reply
 * arrives and parses the body with MediaItemFactory.parse. titles() joins item titles, each
 * followed by '|', so two results can be compared as one string. The tests check paging by start
 * offset and that two loads of one search container append the second page after the first.
 */
package com.eldelin.fuugo.data.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eldelin.fuugo.d.factory.CatalogParser;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.backend.Search;

/** The search job's request (SearchActivity: q, type "clip, event", start) against the search stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchBackendTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	static MediaItemFactory.Result search(String query, String start) throws Exception {
		final HttpResponse[] reply = new HttpResponse[1];
		HttpRequest request = new HttpRequest(Search.URL);
		request.addParam("q", query);
		request.addParam("type", "clip, event");
		request.addParam("start", start);
		// send is used here where LivePlayerBackendTest uses execute; the listener and the looper
		// wait are the same.
		request.send(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean success) {
				reply[0] = response;
			}
		});
		for (long end = System.currentTimeMillis() + 10000; reply[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The raw body goes through MediaItemFactory.parse, which yields the items together with
		// totalHits and pageSize.
		return MediaItemFactory.parse(reply[0].body);
	}

	static String titles(MediaItemFactory.Result result) {
		StringBuilder titles = new StringBuilder();
		for (Item item : result.items) {
			titles.append(item.getMetadata(Item.MetadataKey.TITLE)).append('|');
		}
		return titles.toString();
	}

	@Test
	public void findsClipsAndEventsByTitleOrDescriptionPagedByStart() throws Exception {
		MediaItemFactory.Result first = search("O", "0");
		// The first page must be full and must not hold every hit, or the second request would
		// test nothing.
		assertTrue("more hits than a page", first.totalHits > first.pageSize);
		assertEquals(first.pageSize, first.items.size());
		MediaItemFactory.Result rest = search("O", "" + first.pageSize);
		// Seven titles are expected in all, so totalHits is 7 and rest must hold 7 minus pageSize
		// items.
		assertEquals(first.totalHits, first.pageSize + rest.items.size());
		assertEquals("Harbour at dawn|Mountain pass|Not shown in Germany|Short A|Old town|Soup|Next season opener|",
				titles(first) + titles(rest));
		assertEquals("Final match|", titles(search("match", "0")));
		// A query with no match gives totalHits 0 rather than an error.
		assertEquals(0, search("long night", "0").totalHits);
	}

	@Test
	public void loadMoreThroughTheBackgroundLoaderAppendsTheNextPage() throws Exception {
		// The container's URL carries the query and type; the loader adds the paging itself.
		ItemContainer container = (ItemContainer) CatalogParser.parseSearch(new JSONObject(
				"{\"uid\":\"search-o\",\"contentType\":\"content:clip\",\"url\":\"" + Search.URL + "?q=O&type=clip,event\"}"));
		BackgroundLoader loader = new BackgroundLoader();
		// The first load fills the first page of four titles, and the second load appends the
		// remaining three, giving the same seven titles in the same order as the direct queries.
		LivePlayerBackendTest.load(loader, container, null);
		assertEquals(4, container.getItems().size());
		LivePlayerBackendTest.load(loader, container, null);
		// A Result is built only so that titles() can be reused on the container's items.
		MediaItemFactory.Result all = new MediaItemFactory.Result();
		all.items.addAll(container.getItems());
		assertEquals("Harbour at dawn|Mountain pass|Not shown in Germany|Short A|Old town|Soup|Next season opener|", titles(all));
	}
}
