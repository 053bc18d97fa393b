/*
 * Plays single stream URLs through a SymphonyAdapter against the local HTTP server and checks what
 * the adapter resolves them to for a given authentication id. play wraps the URL into an item,
 * turns it into a video with VideoFactory, loads it into a fresh adapter and starts it. It then
 * pumps the main looper until the resolve callback records a URI string or an error code. URLs
 * under FEED_HOST go through the server's access check, while other URLs come back as given.
 */
package com.torrotra.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.core.account.ProductProvider;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.PlaybackCallback;
import com.eldelin.fuugo.player.model.ResolveCallback;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.video.VideoFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.backend.Symphony;

/** Streams on the feed's access-check host go through the stand-in's table of allowed ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SymphonyAdapterTest {

	/**
	 * Prefix the adapter is built with; the allowed and refused streams in the tests sit under it,
	 * while clip-1's URL outside it resolves unchanged.
	 */
	static final String FEED_HOST = "http://127.0.0.1:8765/symphony/";

	@BeforeClass
	public static void startBackend() throws Exception {
		// The adapter's requests go to this server, so it must be listening before the first test
		// plays anything.
		Backend.start();
	}

	/** A session whose provider knows only its authentication id (a test double). */
	static AuthManager session(final String authenticationId) {
		AuthManager session = new AuthManager();
		// Only getAuthenticationId answers, with the given id; every other call on the provider
		// returns null.
		session.provider = (ProductProvider) Proxy.newProxyInstance(ProductProvider.class.getClassLoader(),
				new Class<?>[] {ProductProvider.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getAuthenticationId") ? authenticationId : null;
					}
				});
		return session;
	}

	/**
	 * Plays the stream at url and returns the resolved URI or the error code. The callback removes
	 * itself as it is told, as CastPlayerActivity's does.
	 */
	static Object play(String authenticationId, String url) throws Exception {
		// A one-element array lets the anonymous callback pass its result out through a final
		// local.
		final Object[] outcome = new Object[1];
		SymphonyAdapter adapter = new SymphonyAdapter(FEED_HOST, Symphony.URL, session(authenticationId));
		adapter.addCallback(new ResolveCallback() {
			@Override
			public boolean isPlayable() {
				return true;
			}

			@Override
			public void onUriResolved(Video video, Uri uri, PlaybackCallback callback) {
				adapter.removeCallback(this);
				outcome[0] = uri.toString();
			}

			@Override
			public void onResolveError(Video video, int code, String message, String details) {
				adapter.removeCallback(this);
				outcome[0] = code;
			}
		});
		Vector<Item> items = new Vector<>();
		items.add(MediaItemFactory.fromUrl(url));
		Vector<Video> videos = VideoFactory.createVideos(items, new HashSet<Video>(), null);
		adapter.loadVideos(videos);
		adapter.play(videos.firstElement());
		// Robolectric runs work queued on the main looper only when it is idled, so the loop idles
		// it every 20 ms until a callback has set outcome or 10 seconds pass; on timeout play
		// returns null.
		for (long end = System.currentTimeMillis() + 10000; outcome[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return outcome[0];
	}

	@Test
	public void allowedDeviceGetsTheStreamUrl() throws Exception {
		String uri = (String) play("device-0001", FEED_HOST + "live/channel-1.m3u8");
		// The URI is the assertion message, so a failure shows what the adapter actually returned.
		assertTrue(uri, uri.startsWith("http://127.0.0.1:8765/feed/media/channel-1.m3u8?token="));
		assertEquals("http://127.0.0.1:8765/feed/media/clip-1.m3u8", play("nobody", "http://127.0.0.1:8765/feed/media/clip-1.m3u8"));
	}

	@Test
	public void refusedEmptyAndUnquotedRepliesAreErrors() throws Exception {
		// An unknown authentication id and an unknown channel both give 100401; the two vod
		// streams each give a different code.
		assertEquals(100401, play("nobody", FEED_HOST + "live/channel-1.m3u8"));
		assertEquals(100401, play("device-0002", FEED_HOST + "live/unknown.m3u8"));
		assertEquals(100108, play("device-0002", FEED_HOST + "vod/movie-2.m3u8"));
		assertEquals(100109, play("device-0002", FEED_HOST + "vod/movie-3.m3u8"));
	}
}
