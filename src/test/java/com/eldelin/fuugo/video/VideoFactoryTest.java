/*
 * Turns feed items parsed from homescreen.json into Video objects through VideoFactory and checks
 * their stream URL, quality, format, title, CDN host and live flag. The section helper parses the
 * file and picks one section's items, and each test passes those items, a cache set and the KEYS
 * builder to createVideos. The After hook puts the factory's static quality back to AUTO, so a
 * test that changes it cannot leak into the next.
 */
package com.eldelin.fuugo.video;

import static org.junit.Assert.*;

import android.app.Application;

import com.eldelin.fuugo.d.factory.FeedJsonParser;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.player.model.Quality;
import com.eldelin.fuugo.player.model.UrlBuilder;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.model.VideoItem;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoFactoryTest {

	/**
	 * Each result shows the item's url, so a premium item's url can be checked through it: an item
	 * with url "premium" builds "key:premium".
	 */
	static final UrlBuilder KEYS = new UrlBuilder() {
		@Override
		public String buildUrl(VideoItem item) {
			return "key:" + item.getUrl();
		}

		@Override
		public String createMessage(VideoItem item) {
			return "buy " + item.getUrl();
		}
	};

	/**
	 * VideoFactory keeps the quality as static state shared by every test in the JVM; without this
	 * reset, the HIGH set in aQualityWithoutItsOwnUrlPlaysTheAutoStream would stay in force.
	 */
	@After
	public void resetQuality() {
		VideoFactory.setQuality(Quality.AUTO);
	}

	/**
	 * Reads the file straight from the data directory, so no HTTP server is needed; the parser
	 * must accept the text before it fills the screen, whose page and section then select one list
	 * of items.
	 */
	static Vector<Item> section(int page, int section) throws Exception {
		FeedJsonParser parser = new FeedJsonParser();
		assertTrue(parser.isValid(Backend.readData("feed/main/homescreen.json")));
		HomeScreen screen = new HomeScreen("", "", "");
		parser.accept(screen);
		return screen.findPage(page).findSection(section).getItems();
	}

	@Test
	public void itemsBecomeVideosWithTheirStreamUrl() throws Exception {
		Vector<Video> videos = VideoFactory.createVideos(section(10, 13), new HashSet<Video>(), KEYS);
		assertEquals(2, videos.size());
		Video movie = videos.get(0);
		assertEquals(Quality.AUTO, movie.getQualityUrl().quality);
		assertEquals("http://127.0.0.1:8765/feed/media/movie-1.m3u8", movie.getQualityUrl().url);
		assertEquals("hls", movie.getQualityUrl().format);
		assertEquals("The long night", movie.getPlaybackPosition().getTitle());
		assertEquals("127.0.0.1", movie.getCdn().host);
		assertFalse(movie instanceof VideoItem);

		VideoItem premium = (VideoItem) videos.get(1);
		assertEquals("premium", premium.getUrl());
		assertEquals("key:premium", KEYS.buildUrl(premium));

		Video live = VideoFactory.createVideos(section(20, 21), new HashSet<Video>(), KEYS).firstElement();
		assertTrue(live.getPlaybackPosition().isLive());
	}

	@Test
	public void collapsedContainersAreFlattenedAndCachedVideosReused() throws Exception {
		Vector<Item> playlists = section(10, 12);
		Vector<Video> videos = VideoFactory.createVideos(playlists, new HashSet<Video>(), KEYS);
		assertEquals(3, videos.size());
		assertEquals("http://127.0.0.1:8765/feed/media/pl-1-a.m3u8", videos.firstElement().getQualityUrl().url);

		Set<Video> cache = new HashSet<>(videos);
		assertSame(videos.firstElement(), VideoFactory.createVideos(playlists, cache, KEYS).firstElement());
	}

	@Test
	public void aQualityWithoutItsOwnUrlPlaysTheAutoStream() throws Exception {
		Video clip = VideoFactory.createVideos(section(10, 11), new HashSet<Video>(), KEYS).firstElement();
		VideoFactory.setQuality(Quality.HIGH);
		assertEquals(Quality.HIGH, VideoFactory.getQuality());
		assertEquals(Quality.AUTO, clip.getQualityUrl().quality);
		assertEquals("http://127.0.0.1:8765/feed/media/clip-1.m3u8", clip.getQualityUrl().url);
	}
}
