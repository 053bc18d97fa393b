/*
 * Parses the Backend home screen feed once per class and checks the model it yields. The checks
 * cover page and section order, section flags and layout numbers, and every item kind from clips
 * to channels. Small inline feeds cover the cases the main feed lacks. parse() validates the JSON
 * with isValid and then has the parser fill an empty HomeScreen through accept. section(), item()
 * and uids() look things up in the shared screen by page id, section id and unique id.
 */
package com.eldelin.fuugo.d.factory;

import static org.junit.Assert.*;

import android.app.Application;

import com.eldelin.fuugo.content.model.home.sections.LiveStreamSection;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.TimedItem;
import com.eldelin.fuugo.model.items.TypedItemContainer;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.video.SourceType;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** Each page, section and item kind of the stand-in's feed, as FeedJsonParser and CatalogParser read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedJsonParserTest {

	static HomeScreen screen;

	@BeforeClass
	public static void parseFeed() throws Exception {
		// Only the file's text is needed here, so this class starts no server.
		screen = parse(Backend.readData("feed/main/homescreen.json"));
	}

	/**
	 * accept receives no JSON, so it works from what isValid read; the two calls must run in this
	 * order on one parser. A feed that fails validation stops the test at the assertion.
	 */
	static HomeScreen parse(String json) {
		FeedJsonParser parser = new FeedJsonParser();
		assertTrue(parser.isValid(json));
		HomeScreen parsed = new HomeScreen("", "", "");
		parser.accept(parsed);
		return parsed;
	}

	/**
	 * Both arguments are ids, not positions: page 10 holds section 10 as its last entry.
	 */
	static Section section(int page, int section) {
		return screen.findPage(page).findSection(section);
	}

	/**
	 * Returns the first matching item, or null when none matches. equals is called on each item's
	 * value, so an item whose unique id is null would throw instead of being skipped.
	 */
	static Item item(int page, int section, String uid) {
		for (Item item : section(page, section).getItems()) {
			if (item.getMetadata(MetadataKey.UNIQUE_ID).equals(uid)) return item;
		}
		return null;
	}

	/**
	 * Ids are joined with one space and the trailing space is trimmed; an empty vector gives "".
	 */
	static String uids(Vector<Item> items) {
		StringBuilder uids = new StringBuilder();
		for (Item item : items) uids.append(item.getMetadata(MetadataKey.UNIQUE_ID)).append(' ');
		return uids.toString().trim();
	}

	@Test
	public void pagesAndSectionsWithTheirFlagsAndLayout() {
		StringBuilder ids = new StringBuilder();
		// Each page adds its id and then its type with no separator, so page 10 of type 0 reads
		// "100" and page 30 of type 3 reads "303".
		for (Page page : screen.pages) ids.append(page.getId()).append(page.type).append(' ');
		assertEquals("100 201 303 ", ids.toString());
		ids.setLength(0);
		// The order is that of the feed, not of the ids: section 10 comes after 11 through 18.
		for (Section section : screen.findPage(10).sections) ids.append(section.getId()).append(' ');
		assertEquals("11 12 13 14 15 16 17 18 10 ", ids.toString());
		// Section 10 is an INFO section and carries no items.
		assertEquals(ItemType.INFO, section(10, 10).getItemType());
		assertTrue(section(10, 10).getItems().isEmpty());

		Section promo = section(10, 11);
		assertEquals("Top clips", promo.getTitle());
		assertEquals(0, promo.flags.bannerStyle);
		assertEquals(1, promo.flags.navigation);
		assertEquals(2, promo.layout.ratio);
		assertEquals(0, promo.layout.style);
		assertEquals(9, section(10, 12).layout.style);
		assertEquals(3, section(10, 13).layout.ratio);
		assertEquals(1, section(10, 18).flags.bannerStyle);
		assertEquals(2, section(10, 18).layout.style);
		assertEquals(0, section(10, 15).layout.ratio);
	}

	@Test
	public void clipsAndCollections() {
		assertEquals("clip-1 clip-2 clip-3 coll-1", uids(section(10, 11).getItems()));
		Item clip = item(10, 11, "clip-1");
		assertEquals(ItemType.CLIP, clip.getItemType());
		assertEquals("http://127.0.0.1:8765/feed/media/clip-1.m3u8", clip.getUrl());
		assertEquals(SourceType.MEDIA_PLAYER, clip.getDrmType());
		// findPosition reads the duration as the number 95, with 0 as the fallback when the key is
		// absent.
		assertEquals(95, clip.findPosition(MetadataKey.DURATION, 0));
		assertEquals("http://127.0.0.1:8765/feed/img/clip-1-thumb.png", clip.getImageUrl(ImageType.THUMBNAIL));
		Item youtube = item(10, 11, "clip-2");
		assertEquals(SourceType.YOUTUBE, youtube.getDrmType());
		assertEquals("aBcD123", youtube.getMetadata(MetadataKey.YOUTUBE_ID));
		ItemContainer collection = (ItemContainer) item(10, 11, "coll-1");
		assertEquals(ItemType.PLAYLIST, collection.getItemType());
		// A collection keeps its child items in feed order; short-a is the first.
		assertEquals("http://127.0.0.1:8765/feed/media/short-a.m3u8", collection.getItems().firstElement().getUrl());
	}

	@Test
	public void playlistsWithRelatedItemsAndAggregatedImages() {
		ItemContainer playlist = (ItemContainer) item(10, 12, "pl-1");
		assertEquals("pl-1-a pl-1-b", uids(playlist.getItems()));
		Vector<Item> related = playlist.getRelatedItems(ItemType.RELATED_WEB);
		assertEquals(1, related.size());
		assertEquals("http://127.0.0.1:8765/feed/web/walks.html", related.firstElement().getMetadata(MetadataKey.LINK));
		// The thumbnail URL pl-2 reports is the image of its item pl-2-a.
		assertEquals("http://127.0.0.1:8765/feed/img/pl-2-a.png", item(10, 12, "pl-2").getImageUrl(ImageType.THUMBNAIL));
	}

	@Test
	public void moviesShowsApplicationsAndAdvertisements() {
		Item movie = item(10, 13, "movie-1");
		assertEquals("http://127.0.0.1:8765/feed/media/movie-1.m3u8", movie.getUrl());
		assertEquals("2019", movie.getMetadata(MetadataKey.FIRST_RELEASED));
		assertFalse(movie.isProtected());
		Item premium = item(10, 13, "movie-2");
		assertTrue(premium.isProtected());
		assertEquals("premium", premium.getMetadata(MetadataKey.SUBSCRIPTION_ID_TABLE));

		ItemContainer show = (ItemContainer) item(10, 14, "show-1");
		assertEquals("show-1-s1 show-1-s2", uids(show.getItems()));
		// Seasons are containers themselves; the second season of show-1 holds exactly one item.
		assertEquals(1, ((ItemContainer) show.getItems().get(1)).getItems().size());

		assertEquals("app-1", uids(section(10, 15).getItems()));
		assertEquals("market://details?id=com.example.companion", item(10, 15, "app-1").getMetadata(MetadataKey.LINK));
		assertEquals("http://127.0.0.1:8765/feed/web/shop.html", item(10, 16, "ad-1").getMetadata(MetadataKey.LINK));
	}

	@Test
	public void searchesAndProducts() {
		assertEquals("search-1 search-2", uids(section(10, 17).getItems()));
		// Both search entries are TypedItemContainers, told apart by the type of content they
		// hold: CLIP or PRODUCT.
		assertEquals(ItemType.CLIP, ((TypedItemContainer) item(10, 17, "search-1")).getContainerType());
		assertEquals(ItemType.PRODUCT, ((TypedItemContainer) item(10, 17, "search-2")).getContainerType());
		// Section 31 on the catalog page, id 30 and type 3, holds two entries, and the first is a
		// TypedItemContainer.
		assertEquals(2, section(30, 31).getItems().size());
		assertTrue(section(30, 31).getItems().firstElement() instanceof TypedItemContainer);

		assertEquals("product-1 product-2 search-4", uids(section(10, 18).getItems()));
		TimedItem product = (TimedItem) item(10, 18, "product-1");
		// product-1 is on sale now, so all three positive flags hold and the recording and
		// future-purchase flags do not.
		assertTrue(product.isAvailable() && product.isAccessible() && product.isPurchasable());
		assertFalse(product.isRecordingReady() || product.isPurchasableInFuture() || product.isPurchaseRequired());
		assertEquals("9.99 E", product.getMetadata(MetadataKey.PRICE));
		assertEquals("http://127.0.0.1:8765/feed/media/product-1.m3u8", product.getUrl());
		TimedItem later = (TimedItem) item(10, 18, "product-2");
		// product-2 can only be bought later, so isPurchasableInFuture holds and isPurchasable
		// does not.
		assertTrue(later.isPurchasableInFuture());
		assertFalse(later.isPurchasable());
	}

	@Test
	public void livestreamsWithTheirProgramGuide() {
		Channel news = (Channel) item(20, 21, "channel-1");
		assertTrue(news.hasEpgFlag());
		assertEquals("news24", news.getEpgId());
		// EPG_DAYS reads as 8 here, which matches the window checked in LivePlayerBackendTest: one
		// past day, today and six more.
		assertEquals(8, news.findPosition(MetadataKey.EPG_DAYS, 0));
		assertEquals("30000", news.getMetadata(MetadataKey.NDVR_BUFFER_SIZE));
		// A channel with a guide is not playable as an item itself, and expanding it while it has
		// no programmes makes needsData true.
		assertFalse(news.isPlayable());
		news.setExpanded(true);
		assertTrue("an expanded channel without programs needs its EPG", news.needsData());
		Channel sports = (Channel) item(20, 21, "channel-2");
		// A single channel can carry OCTOSHAPE_MEDIA_PLAYER while its section still reports
		// MEDIA_PLAYER.
		assertEquals(SourceType.OCTOSHAPE_MEDIA_PLAYER, sports.getDrmType());
		assertEquals("octoshape://streams.example/sports", sports.getUrl());
		assertFalse(sports.hasEpgFlag());
		assertEquals(SourceType.MEDIA_PLAYER, section(20, 21).getSourceType());
		// a channel with a guide makes the section EPG-capable, under each name it is read by
		LiveStreamSection channels = (LiveStreamSection) section(20, 21);
		assertTrue(channels.epgEnabled && channels.hasEpg);
		// The inline feed has one livestream with no EPG fields, so its section has nothing to
		// turn EPG on.
		String page = "{\"pages\":[{\"type\":\"page:live\",\"uid\":\"5\",\"sections\":[{\"contype\":\"content:livestream\",\"uid\":\"s-1\",\"content\":[{\"type\":\"livestream\",\"uid\":\"x-1\"}]}]}]}";
		// The page with uid "5" is looked up as page 5, and the section with uid "s-1" as section
		// 1.
		LiveStreamSection guideless = (LiveStreamSection) parse(page).findPage(5).findSection(1);
		assertFalse(guideless.epgEnabled || guideless.hasEpg);
	}

	@Test
	public void relatedSectionsStayEmptyAndUnknownContentTypesFail() {
		// The %s slot takes the section's contype; each variant holds one clip entry.
		String page = "{\"pages\":[{\"type\":\"page:generic\",\"uid\":\"5\",\"sections\":[{\"contype\":\"%s\",\"uid\":\"s-1\",\"content\":[{\"type\":\"clip\"}]}]}]}";
		// A "web" section stays empty even though its content lists a clip.
		assertTrue(parse(String.format(page, "web")).findPage(5).findSection(1).getItems().isEmpty());
		// a mixed section is filled later from its url (the smart memory)
		AsyncSection mixed = (AsyncSection) parse(String.format(page, "content:mixed").replace("\"s-1\"", "\"s-1\",\"url\":\"http://memory\"")).findPage(5).findSection(1);
		assertEquals("http://memory", mixed.url);
		assertTrue(mixed.needsLoading() && mixed.getItems().isEmpty());
		// The failure has to surface as an IllegalArgumentException thrown from parse; fail() runs
		// only if nothing was thrown. A false isValid would fail the test through its assertion
		// instead.
		try {
			parse(String.format(page, "content:unknown"));
			fail("unknown contype accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
