/*
 * Robolectric tests of the movie and product detail pages reached from cards on the home page,
 * driven through HomePageTest's static helpers (start, tap, open, find, texts, shot, started). The
 * signed-out tests read the page as first opened. The tests that call Backend.start sign a named
 * user in through product(), which fetches that user's info from the Csm stub and hands the JSON
 * to the app's auth provider before the home page opens. buttons() then reports which access
 * buttons show for that account.
 */
package com.eldelin.fuugo.coremobile;

import static com.eldelin.fuugo.coremobile.HomePageTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.Backend;
import stubs.backend.Csm;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {

	@Test
	public void movieDetailsAndWatchNow() {
		// start() clears the queue of started intents, so open() builds the activity that this tap
		// started and no earlier one.
		tap(start(), "The long night");
		MovieActivity movie = open(MovieActivity.class);
		// The page fills in after it is created, so the test waits until the title shows before it
		// reads any text.
		AppRun.runUntil(() -> find(movie.getWindow().getDecorView(), "The long night") != null);
		shot(movie, "movie");
		List<String> texts = texts(movie.getWindow().getDecorView());
		// The whole text list is the failure message, so a failing run shows what the page did
		// show.
		assertTrue(texts.toString(), texts.containsAll(List.of("The long night", "Length: 1:30:00", "Year: 2019", "A thriller.")));
		tap(movie, "Watch now");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void productShowsTheButtonOfItsAccessState() {
		tap(start(), "Final match");
		ProductActivity product = open(ProductActivity.class);
		AppRun.runUntil(() -> find(product.getWindow().getDecorView(), "Final match") != null);
		shot(product, "product");
		List<String> texts = texts(product.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("Final match", "Stadium", "9.99 E", "The last match of the season.")));
		// With no one signed in, the login button is the only access button of the four that
		// shows.
		assertEquals(View.VISIBLE, product.findViewById(R.id.button_login_now).getVisibility());
		for (int button : new int[] {R.id.button_register_now, R.id.button_buy_now, R.id.button_watch_now}) {
			assertEquals(View.GONE, product.findViewById(button).getVisibility());
		}
	}

	@Test
	public void productButtonsFollowTheAccount() throws Exception {
		Backend.start();
		// The account "cleo" gets only Buy now; with "ben" below the same product shows only Watch
		// now.
		assertEquals("[Buy now]", buttons(product("cleo", "Final match")));
	}

	@Test
	public void subscriberWatchesTheProduct() throws Exception {
		Backend.start();
		ProductActivity product = product("ben", "Final match");
		assertEquals("[Watch now]", buttons(product));
		tap(product, "Watch now");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void productNotYetOnSaleCannotBeBought() throws Exception {
		Backend.start();
		// buttons() appends " (disabled)" to a visible but disabled button, so this asserts one
		// visible button that cannot be pressed.
		assertEquals("[Not on sale yet (disabled)]", buttons(product("cleo", "Next season opener")));
	}

	/** The product page, user signed in before the start */
	private static ProductActivity product(String user, String title) throws Exception {
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		// signIn yields the authentication id for the user_info query; the body is read whole and
		// decoded as UTF-8.
		String json = new String(new URL(Csm.URL + "/user_info?v=2&authentication_id=" + Csm.signIn(user)).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Authorising before start() means the page is first built for a signed-in user.
		assertTrue(app.authConfig.provider.isAuthorized(app, json));
		tap(start(), title);
		ProductActivity product = open(ProductActivity.class);
		AppRun.runUntil(() -> find(product.getWindow().getDecorView(), title) != null);
		// A further second of simulated time passes before the buttons are read.
		AppRun.runFor(1000);
		return product;
	}

	/** The visible access buttons */
	private static String buttons(ProductActivity product) {
		List<String> shown = new ArrayList<>();
		// This array fixes the order of the result, e.g. "[Buy now, Watch now]" if both showed.
		for (int button : new int[] {R.id.button_register_now, R.id.button_login_now, R.id.button_buy_now, R.id.button_watch_now,
				R.id.button_unknown_age, R.id.button_access_restricted}) {
			TextView view = (TextView) product.findViewById(button);
			if (view.getVisibility() == View.VISIBLE) {
				// Only visible buttons count; a disabled one keeps its text plus " (disabled)".
				shown.add(view.getText() + (view.isEnabled() ? "" : " (disabled)"));
			}
		}
		return shown.toString();
	}
}
