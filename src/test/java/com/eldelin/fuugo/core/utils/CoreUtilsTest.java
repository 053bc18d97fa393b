/*
 * Covers a mix of core utilities. A PlayerConfig and a DataAddress are written into one Parcel and
 * read back in the same order. ContentLoader resolves an address to a search container, reports it
 * at once, and reports it ready once its results have loaded from the backend. Small objects that
 * let everything pass are checked, along with HomescreenPrefs keeping the active id and the known
 * ids, and ErrorLocalizer turning error keys into resource strings.
 */
package com.eldelin.fuugo.core.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.sections.Section.CardLayout;
import com.eldelin.fuugo.utils.Error;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.backend.Search;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void playerConfigAndAddressSurviveAParcel() {
		// The name read back at the assertion below is only the part after the leading dotted
		// prefix given here.
		PlayerConfig.PlayerConfigBuilder builder = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.media.player.live");
		builder.captions = true;
		builder.looping = false;
		builder.layout = CardLayout.MEDIUM_16_TO_9_L6;
		Parcel parcel = Parcel.obtain();
		builder.build().writeToParcel(parcel, 0);
		// Written after the config into the same parcel, so it has to be read after the config.
		DataAddress.forContent(3, 4, 5, 6).writeToParcel(parcel, 0);
		// Rewinds to the start, so that reading begins with the first object written.
		parcel.setDataPosition(0);
		PlayerConfig config = (PlayerConfig) PlayerConfig.CREATOR.createFromParcel(parcel);
		assertEquals("media.player.live", config.name);
		assertTrue(config.isCaptions());
		assertFalse(config.isLooping());
		assertEquals(CardLayout.MEDIUM_16_TO_9_L6, config.layout);
		DataAddress address = (DataAddress) DataAddress.CREATOR.createFromParcel(parcel);
		// forContent(3, 4, 5, 6) fills page, section, content and selected in that order.
		assertEquals("DataAddress@page=3, section=4, content=5, selected=6", address.toString());
		// A selected value of 6 is set, so it is returned instead of the content value 5.
		assertEquals(6, address.getSelectedOrContent());
	}

	/** A search container in a section loads its results in the background, then is ready */
	@Test
	public void contentLoaderResolvesAndLoadsAnAddress() throws Exception {
		Backend.start();
		JSONObject search = new JSONObject().put("type", "search").put("uid", "s-harbour").put("contentType", "clip").put("url", Search.URL + "?q=harbour");
		// The search object is wrapped in a "content" array for the parser, and its first parsed
		// item is the container.
		final Item container = MediaItemFactory.parse(new JSONObject().put("content", new JSONArray().put(search)).toString()).items.firstElement();
		Page page = new Page("Home", 0, "5");
		Section section = new Section(7, "Search");
		section.items.add(container);
		page.sections.add(section);

		final Object[] events = new Object[2];
		ContentLoader loader = new ContentLoader();
		loader.sections = new Vector<>(Arrays.asList(page));
		loader.listener = new ContentLoader.ContentListener() {
			public void onError(String message) { events[1] = message; }
			public void onContent(Section section) { }
			public void onContent(Item item) { events[0] = item; }
			public void onContentReady(Item item) { events[1] = item; }
		};
		// Page 5 and section 7 match the page id and section id built above, so the address
		// resolves to this container.
		loader.resolveContent(DataAddress.forContentItem(5, 7, container.getId()));
		// Checked straight after the call with no looper run, so onContent has to arrive
		// synchronously.
		assertSame(container, events[0]);
		// Either onContentReady or onError fills events[1]; an error message would fail the
		// assertSame that follows.
		for (long end = System.currentTimeMillis() + 10000; events[1] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(container, events[1]);
		// The first loaded result comes from the backend's search answer for q=harbour.
		assertEquals("Harbour at dawn", ((ItemContainer) container).getItems().firstElement().getMetadata(Item.MetadataKey.TITLE));
	}

	@Test
	public void nullObjectsLetEverythingPass() {
		AuthorizationResult[] result = new AuthorizationResult[1];
		// The callback is checked at once, so the FREE answer arrives synchronously whatever
		// object is passed.
		new FreeAccountStore().authorize(new Object(), r -> result[0] = r);
		assertEquals(AuthorizationResult.FREE, result[0]);
		assertEquals("", new EmptyUrlBuilder().buildUrl(null));
		assertFalse(new NullMessageSource().hasMessage());
		assertFalse(new NoAgeVerifier().isAgeVerificationRequired());
	}

	@Test
	public void homescreenPrefsKeepActiveAndKnownScreens() {
		// These static defaults are set before any read, so getActiveId falls back to "main" while
		// no active id is stored.
		HomescreenPrefs.defaultHomescreenUrl = "http://127.0.0.1:8765/feed/";
		HomescreenPrefs.defaultHomescreenId = "main";
		assertEquals("main", HomescreenPrefs.getActiveId(context));
		HomescreenPrefs.addHomescreenId(context, "kids");
		HomescreenPrefs.setActiveId(context, "kids");
		assertEquals("kids", HomescreenPrefs.getActiveId(context));
		// The known ids hold both the default and the added id.
		assertEquals(new HashSet<>(Arrays.asList("main", "kids")), HomescreenPrefs.getAllIds(context));
	}

	@Test
	public void errorsAreLocalized() {
		// The arguments are the title key, the reason key, an empty string and the code 2001; the
		// no-network reason becomes the localized no-connection message.
		Error error = ErrorLocalizer.localize(context, new Error("com.eldelin.fuugo.homescreenloader.error.problem.update.failed",
				"com.eldelin.fuugo.homescreenloader.error.reason.no.network", "", 2001));
		assertEquals(context.getString(R.string.no_internet_connection), error.message);
		// The localized title has no parenthesised part added to it.
		assertFalse(error.title.contains("("));
		assertEquals(2001, error.code);
	}
}
