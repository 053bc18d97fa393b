/*
 * Tests the web section with Robolectric. The test starts the home screen and finds its WebView
 * with a depth-first search of the decor view. It checks that the section loads the news page and
 * that the WebViewClient lets the WebView load that page itself. It also checks that the client
 * intercepts another link and opens it in SimpleWebViewActivity.
 */
package com.eldelin.fuugo.coremobile;

import static com.eldelin.fuugo.coremobile.HomePageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageTest {

	static final String NEWS = "http://127.0.0.1:8765/feed/web/news.html";

	@Test
	public void webSectionShowsItsPageAndOpensOtherLinksInTheViewer() {
		Activity home = start();
		WebView web = webView(home.getWindow().getDecorView());
		assertEquals(NEWS, shadowOf(web).getLastLoadedUrl());
		// shouldOverrideUrlLoading returning false means the client leaves NEWS for this WebView
		// to load in place.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, NEWS));

		String more = "http://127.0.0.1:8765/feed/web/more.html";
		// Returning true means the client took the link itself, and the next started activity is
		// expected to be the viewer that loads it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, more));
		SimpleWebViewActivity viewer = AppRun.next(SimpleWebViewActivity.class);
		shot(viewer, "web-viewer");
		assertEquals(more, shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/**
	 * Returns the first WebView found depth-first in child order, checking the view itself before
	 * its children, or null when the tree has none.
	 */
	static WebView webView(android.view.View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
		// the loop at once and the method falls through to null.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
