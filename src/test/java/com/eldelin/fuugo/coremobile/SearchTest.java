/*
 * Drives the search screen: openSearch opens it from a page's search menu item, and submit enters
 * a query and waits until the result adapter gets a new item list or the no-result view shows. The
 * tests check the result count and info text, then what a tap on a hit starts. Hits live in a
 * cache page with id -2 in the active home screen, which the player reads, and leaving the search
 * removes that page.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.model.items.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	/** The page's search item opens the search screen */
	static SearchActivity openSearch(Activity page) {
		// clickMenuItem returns whether the search item was clicked; false fails the test here.
		assertTrue(shadowOf(page).clickMenuItem(R.id.action_search));
		SearchActivity search = AppRun.next(SearchActivity.class);
		// searchView is set after the screen starts, so the helper waits until it exists.
		AppRun.runUntil(() -> search.searchView != null);
		return search;
	}

	/** Submits the query as the keyboard's search key does and waits for the grid or the no-result view */
	static void submit(SearchActivity search, String query) {
		// The item list is compared by reference, so the wait ends only once the adapter holds a
		// new list object.
		Object before = search.resultAdapter.getItems();
		// The second argument submits the query, as the keyboard's search key does.
		search.searchView.setQuery(query, true);
		AppRun.runUntil(() -> search.resultAdapter.getItems() != before
				|| search.findViewById(R.id.search_empty_view).getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchShowsHitsAndOpensTheClipInThePlayer() {
		SearchActivity search = openSearch(AppRun.start());
		AppRun.screenshot(search, "search-prompt");
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_default_empty_view).getVisibility());

		// the screenshot draws outside the frame loop, where the grid's fade-in never runs its course
		search.resultGrid.setLayoutAnimation(null);
		submit(search, "harbour");
		AppRun.screenshot(search, "search-results");
		// One hit for "harbour", and the title comes from the hit's own metadata.
		assertEquals(1, search.resultAdapter.getCount());
		assertEquals("Harbour at dawn", search.resultAdapter.getItemAt(0).getMetadata(Item.MetadataKey.TITLE));
		assertEquals(search.getString(R.string.search_results), ((TextView) search.findViewById(R.id.search_info_text)).getText().toString());

		GridView grid = search.resultGrid;
		// Clicks the first grid child at position 0 with id 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent player = shadowOf(search).getNextStartedActivity();
		assertEquals(PlayerActivity2.class.getName(), player.getComponent().getClassName());
		DataAddress address = player.getParcelableExtra("com.eldelin.fuugo.core.extras.id.data.address");
		CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
		// the player finds the hit in the search cache page -2
		assertEquals((int) address.content, app.activeHomeScreen.findPage(-2).findSection(-2).getItems().get(0).getId());
		assertEquals(-2, (int) address.page);
	}

	@Test
	public void manyHitsSayMoreAreAvailableAndAProductOpensItsPage() {
		SearchActivity search = openSearch(AppRun.start());
		// "e" is in more clips and events than one page (4) holds
		submit(search, "e");
		// Four results, one page's worth, and the info text reports more hits available.
		assertEquals(4, search.resultAdapter.getCount());
		assertEquals(search.getString(R.string.search_more_hits_available), ((TextView) search.findViewById(R.id.search_info_text)).getText().toString());

		submit(search, "final match");
		Item product = search.resultAdapter.getItemAt(0);
		// "final match" returns a product, which opens its own page instead of the player.
		assertEquals(Item.ItemType.PRODUCT, product.getItemType());
		// The recorded starts are cleared first, so the poll below takes the intent from this
		// click; poll returns null if none was recorded.
		StartIfNeededShadow.started.clear();
		search.resultGrid.performItemClick(search.resultGrid.getChildAt(0), 0, 0);
		Intent page = StartIfNeededShadow.started.poll();
		assertEquals(ProductActivity.class.getName(), page.getComponent().getClassName());
		DataAddress address = page.getParcelableExtra("com.eldelin.fuugo.core.extras.id.data.address");
		// The address's content is the product's id.
		assertEquals(product.getId(), address.content.intValue());
	}

	@Test
	public void noHitShowsTheNoResultViewAndBackDropsTheCache() {
		SearchActivity search = openSearch(AppRun.start());
		submit(search, "nothing like this");
		assertEquals(0, search.resultAdapter.getCount());
		// With no hits the info text is hidden rather than left empty.
		assertEquals(View.GONE, search.findViewById(R.id.search_info_text).getVisibility());
		AppRun.screenshot(search, "search-no-results");

		search.onBackPressed();
		assertTrue(search.isFinishing());
		// Going back finishes the search, and the cache page -2 is gone from the home screen.
		assertNull(((CoreApplication) RuntimeEnvironment.getApplication()).activeHomeScreen.findPage(-2));
	}
}
