package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The three-pane channel selector dialog over the second player of the live page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelSelectorTest {

	@Test
	public void channelButtonOpensTheThreePaneSelector() {
		for (String url : new String[] { "http://127.0.0.1:8765/symphony/live/channel-1.m3u8", "octoshape://streams.example/sports", "http://127.0.0.1:8765/feed/media/channel-3.m3u8" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(-1, 100));
		}
		Activity home = AppRun.start();
		MobileApplication app = (MobileApplication) home.getApplication();
		// the live page's intent as the router gives it, to the player it opens in TV mode
		Intent intent = ActivityRouter.createIntent(home, app.activeHomeScreen.findPage(20)).setClass(home, PlayerActivity2.class);
		PlayerActivity2 player = Robolectric.buildActivity(PlayerActivity2.class, intent).setup().get();
		AppRun.runUntil(() -> player.getCurrentItem() != null);
		player.findViewById(R.id.player_control_channel_selector_button).performClick();
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2") != null);
		DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2");
		View root = dialog.getDialog().getWindow().getDecorView();
		ListView countries = (ListView) root.findViewById(R.id.level1List);
		ListView genres = (ListView) root.findViewById(R.id.level2List);
		GridView channels = findGrid(root);
		// closed lists at first; the grid holds all three channels
		assertEquals(View.GONE, genres.getVisibility());
		assertEquals(View.GONE, countries.getVisibility());
		assertEquals(3, channels.getAdapter().getCount());

		// the genre button opens the genres and offers the countries
		root.findViewById(R.id.show_level2_button).performClick();
		assertEquals(View.VISIBLE, genres.getVisibility());
		root.findViewById(R.id.show_level1_button).performClick();
		assertEquals(View.VISIBLE, countries.getVisibility());
		AppRun.screenshot(player, "channel-selector");

		// a country narrows the genres, a genre the channels
		shadowOf(countries).performItemClick(1);
		assertEquals(3, genres.getAdapter().getCount());
		shadowOf(genres).performItemClick(2);
		assertEquals(1, channels.getAdapter().getCount());
		assertEquals("Music", ((com.eldelin.fuugo.model.items.Item) channels.getAdapter().getItem(0)).getMetadata(com.eldelin.fuugo.model.items.Item.MetadataKey.TITLE));

		// a channel whose programmes are not loaded is not playable: the selector closes and its
		// info shows
		channels.performItemClick(null, 0, 0);
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.selector.2") == null);
		DialogFragment info = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.media.item.info");
		assertEquals("Music", ((android.widget.TextView) info.getDialog().findViewById(R.id.dialog_header)).getText().toString());
	}

	private static GridView findGrid(View root) {
		return ((com.eldelin.fuugo.coremobile.ui.player.tv.ChannelBrowsingView) root.findViewById(R.id.channelBrowsingView)).channelGrid;
	}
}
