/*
 * Checks two content pickers end to end with the home page test's statically imported helpers: a
 * tap on a home entry opens the picker, its entries appear once loaded, and a tap on one starts
 * the player activity.
 */
package com.eldelin.fuugo.coremobile;

import static com.eldelin.fuugo.coremobile.HomePageTest.*;
import static org.junit.Assert.*;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest {

	@Test
	public void playlistPickerListsAndPlays() {
		tap(start(), "All playlists");
		ContentPickerActivity picker = open(ContentPickerActivity.class);
		// Entries load after the picker opens, so the test polls the whole view tree for the title
		// before it taps.
		AppRun.runUntil(() -> find(picker.getWindow().getDecorView(), "City walks") != null);
		shot(picker, "playlist-picker");
		tap(picker, "City walks");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void showPageListsSeasonsAndPlaysAnEpisode() {
		tap(start(), "Kitchen stories");
		EpisodicPickerActivity show = open(EpisodicPickerActivity.class);
		AppRun.runUntil(() -> find(show.getWindow().getDecorView(), "Bread") != null);
		shot(show, "show");
		List<String> texts = texts(show.getWindow().getDecorView());
		// The list of texts is the failure message, so a missing title shows what the screen held
		// instead.
		assertTrue(texts.toString(), texts.containsAll(List.of("Kitchen stories", "Season 1", "Season 2", "Bread")));
		tap(show, "Season 2");
		// Choosing the other season loads its episodes, which again are polled for before the tap.
		AppRun.runUntil(() -> find(show.getWindow().getDecorView(), "Soup") != null);
		tap(show, "Soup");
		assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
	}
}
