/*
 * A single Robolectric test of the catalog screen. It opens the catalog from the home page's
 * second action-bar tab, waits for a title to appear, and checks the genre list. It then checks
 * which activity a tap on a movie, a series or a clip starts, and that choosing a genre narrows
 * the result grid.
 */
package com.eldelin.fuugo.coremobile;

import static com.eldelin.fuugo.coremobile.HomePageTest.*;
import static org.junit.Assert.*;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTest {

	@Test
	public void genresShowTheirResults() {
		ActionBar bar = ((ActionBarActivity) start()).getSupportActionBar();
		// Tab index 1 is the second tab, and selecting it starts the catalog activity.
		bar.selectTab(bar.getTabAt(1));
		CatalogHomeActivity catalog = AppRun.next(CatalogHomeActivity.class);
		AppRun.runUntil(() -> find(catalog.getWindow().getDecorView(), "The long night") != null);
		shot(catalog, "catalog");
		assertTrue(texts(catalog.findViewById(R.id.search_list)).containsAll(java.util.List.of("Drama", "Comedy")));
		tap(catalog, "The long night");
		// Each tap starts a different screen: a movie page, an episode picker, and the player for
		// a clip.
		assertEquals(MovieActivity.class.getName(), started().getComponent().getClassName());
		tap(catalog, "Kitchen stories");
		assertEquals(EpisodicPickerActivity.class.getName(), started().getComponent().getClassName());
		tap(catalog, "Mountain pass");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
		tap(catalog, "Comedy");
		AppRun.runUntil(() -> find(catalog.findViewById(R.id.result_grid), "Premium premiere") != null);
		// Once Comedy is chosen, the drama title is no longer in the grid.
		assertNull(find(catalog.findViewById(R.id.result_grid), "The long night"));
	}
}
