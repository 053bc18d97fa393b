/*
 * Robolectric tests of the channel selector dialog over PlayerActivity2. openSelector registers
 * the first channel's hour-long stream and starts the app. It then builds PlayerActivity2 from the
 * router's intent for page 20, waits for a current item and taps the channel button, then polls
 * until the dialog's fragment exists. It stores the player in a field that the tests then read.
 * The tests check how the country and genre lists filter the channel grid, that the dialog opens
 * again after a cancel, and that typed digits switch the player to that channel after a delay.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.eldelin.fuugo.model.items.Item;

/** The three-pane channel selector dialog over the second player of the live page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelSelectorTest {

	/**
	 * Runs Player2Test's newProcess before every test here.
	 */
	@org.junit.Before
	public void newProcess() {
		new Player2Test().newProcess();
	}

	/**
	 * Set by openSelector and used by the tests after it returns.
	 */
	private PlayerActivity2 player;

	/** The live page's player (the router's intent for it, to the player it opens in TV mode) with the selector shown. */
	private DialogFragment openSelector() {
		// Registers channel 1's stream as 3600000 ms, one hour, so the player can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/symphony/live/channel-1.m3u8"), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		Activity home = AppRun.start();
		MobileApplication app = (MobileApplication) home.getApplication();
		// setClass keeps the router's extras but sends them to PlayerActivity2 instead of the
		// activity the router chose.
		Intent intent = ActivityRouter.createIntent(home, app.activeHomeScreen.findPage(20)).setClass(home, PlayerActivity2.class);
		player = Robolectric.buildActivity(PlayerActivity2.class, intent).setup().get();
		// The channel button is pressed only once the player has an item.
		AppRun.runUntil(() -> player.getCurrentItem() != null);
		player.findViewById(R.id.player_control_channel_selector_button).performClick();
		// The dialog's fragment is added through a fragment transaction, not at once, so the test
		// polls for its tag.
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2") != null);
		return (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2");
	}

	@Test
	public void channelButtonOpensTheThreePaneSelector() {
		DialogFragment dialog = openSelector();
		View root = dialog.getDialog().getWindow().getDecorView();
		ListView countries = (ListView) root.findViewById(R.id.level1List);
		ListView genres = (ListView) root.findViewById(R.id.level2List);
		// Reads the grid through ChannelBrowsingView's channelGrid field.
		GridView channels = findGrid(root);
		// closed lists at first; the grid holds all three channels
		assertEquals(View.GONE, genres.getVisibility());
		assertEquals(View.GONE, countries.getVisibility());
		// With no filter chosen the grid holds all three channels.
		assertEquals(3, channels.getAdapter().getCount());

		// the genre button opens the genres and offers the countries
		root.findViewById(R.id.show_level2_button).performClick();
		assertEquals(View.VISIBLE, genres.getVisibility());
		root.findViewById(R.id.show_level1_button).performClick();
		assertEquals(View.VISIBLE, countries.getVisibility());
		AppRun.screenshot(player, "channel-selector");
		// each filter's button names its list, and the channel names read on one line
		ImageView countryButton = (ImageView) root.findViewById(R.id.show_level1_button), genreButton = (ImageView) root.findViewById(R.id.show_level2_button);
		assertEquals("Country", countryButton.getContentDescription());
		assertEquals("Genre", genreButton.getContentDescription());
		// The two filter buttons must show different bitmaps.
		assertFalse(((BitmapDrawable) countryButton.getDrawable()).getBitmap().sameAs(((BitmapDrawable) genreButton.getDrawable()).getBitmap()));
		for (int i = 0; i < channels.getChildCount(); i++) {
			assertEquals(1, ((TextView) channels.getChildAt(i)).getLineCount());
		}

		// a country narrows the genres, a genre the channels
		shadowOf(countries).performItemClick(1);
		assertEquals(3, genres.getAdapter().getCount());
		shadowOf(genres).performItemClick(2);
		assertEquals(1, channels.getAdapter().getCount());
		assertEquals("Music", ((Item) channels.getAdapter().getItem(0)).getMetadata(Item.MetadataKey.TITLE));

		// a channel that no guide view has expanded is not playable (isPlayable): the selector
		// closes and its info shows
		channels.performItemClick(null, 0, 0);
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2") == null);
		DialogFragment info = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.media.item.info");
		assertEquals("Music", ((android.widget.TextView) info.getDialog().findViewById(R.id.dialog_header)).getText().toString());
	}

	@Test
	public void theSelectorOpensAgainAfterBackClosedIt() {
		// Cancel closes the dialog the way the back key does.
		openSelector().getDialog().cancel();
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2") == null);
		player.findViewById(R.id.player_control_channel_selector_button).performClick();
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2") != null);
		assertTrue(((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2")).getDialog().isShowing());
	}

	@Test
	public void digitsJumpToTheChannelWithThatNumber() {
		String music = "http://127.0.0.1:8765/feed/media/channel-3.m3u8";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		DialogFragment dialog = openSelector();
		// Key down and key up for digit 3 together make one typed digit.
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
		// Running the posted tasks is enough for the jump badge to show.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(dialog.getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge"));
		// two seconds after the last digit the player takes channel 3 and plays its stream
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Music", player.getCurrentItem().getMetadata(Item.MetadataKey.TITLE));
		assertNull("the badge goes with the jump", dialog.getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge"));
		AppRun.runUntil(() -> Player2Test.mediaPlayer(player) != null && Player2Test.mediaPlayer(player).isPlaying());
		// The shadow player must hold channel 3's stream, which was registered at the start of
		// this test.
		assertEquals(DataSource.toDataSource(music), shadowOf(Player2Test.mediaPlayer(player)).getDataSource());
	}

	private static GridView findGrid(View root) {
		// Returns the grid field of the selector's ChannelBrowsingView.
		return ((com.eldelin.fuugo.coremobile.ui.player.tv.ChannelBrowsingView) root.findViewById(R.id.channelBrowsingView)).channelGrid;
	}
}
