/*
 * Checks the static GeoFilter and SubscriptionFilter rules on small JSON entries, then their
 * effect on the parsed home screen feed. Both filters keep static state. The @After method
 * therefore clears the country and writes false into SubscriptionFilter's private enabled field by
 * reflection, so each test starts with neither filter restricting anything.
 */
package com.eldelin.fuugo.filter;

import static org.junit.Assert.*;

import android.app.Application;

import com.eldelin.fuugo.d.factory.FeedJsonParser;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.HomeScreen;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterTest {

	@After
	public void clearFilters() throws Exception {
		GeoFilter.setCountry(null);
		// enabled is static, hence the null target. setChannels switches filtering on, as
		// subscriptionRules shows, and no call in these tests switches it back off.
		java.lang.reflect.Field enabled = SubscriptionFilter.class.getDeclaredField("enabled");
		enabled.setAccessible(true);
		enabled.setBoolean(null, false);
	}

	/**
	 * Builds {"geolocation":{"allowed":...,"disallowed":...}} with comma-separated country codes
	 * or "all".
	 */
	static boolean geo(String allowed, String disallowed) throws Exception {
		return GeoFilter.isAllowed(new JSONObject().put("geolocation", new JSONObject().put("allowed", allowed).put("disallowed", disallowed)));
	}

	static boolean subscription(String subscription) throws Exception {
		return SubscriptionFilter.isAllowed(new JSONObject().put("subscription", subscription));
	}

	@Test
	public void geolocationRules() throws Exception {
		assertTrue("no country known yet", geo("all", "DE"));
		GeoFilter.setCountry("DE");
		// With country DE: a DE entry in the disallowed list refuses unless DE is also in the
		// allowed list. An allowed list that names countries but not DE refuses. "all" on both
		// sides allows.
		assertFalse(geo("all", "AT,DE"));
		assertTrue(geo("all", "AT,CH"));
		assertTrue(geo("DE,AT", "all"));
		assertFalse(geo("AT", "all"));
		assertTrue("listed in both: allowed wins", geo("DE", "DE"));
		assertFalse(geo("AT", "DE"));
		assertTrue(geo("all", "all"));
	}

	@Test
	public void subscriptionRules() throws Exception {
		assertTrue("filter off until the products are known", subscription("premium"));
		SubscriptionFilter.setChannels(new Vector<>(Arrays.asList("premium")));
		// The subscription field is a comma-separated list, and one matching product is enough. An
		// empty field is allowed.
		assertTrue(subscription("premium"));
		assertTrue(subscription("sports,premium"));
		assertFalse(subscription("sports"));
		assertTrue(subscription(""));
	}

	@Test
	public void feedEntriesAreFilteredByCountryAndProducts() throws Exception {
		GeoFilter.setCountry("DE");
		SubscriptionFilter.setChannels(new Vector<>(Arrays.asList("premium")));
		FeedJsonParser parser = new FeedJsonParser();
		assertTrue(parser.isValid(Backend.readData("feed/main/homescreen.json")));
		HomeScreen screen = new HomeScreen("", "", "");
		parser.accept(screen);
		// Section 11 lists four entries in the feed, and the two filters leave three of them.
		assertEquals(3, screen.findPage(10).findSection(11).getItems().size());
		assertEquals(2, screen.findPage(10).findSection(13).getItems().size());
		for (Item channel : screen.findPage(20).findSection(21).getItems()) {
			// channel-2 must be dropped from the live section by one of the two filters.
			assertNotEquals("channel-2", channel.getMetadata(Item.MetadataKey.UNIQUE_ID));
		}
	}
}
