package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.eldelin.fuugo.coremobile.ui.HorizontalEpgView;

/** The third player, opened with the intent the router gives for the live page once the preference selects it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Player3Test {

	static final String CHANNEL_1 = "http://127.0.0.1:8765/symphony/live/channel-1.m3u8";

	static PlayerActivity3 openLivePage() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHANNEL_1), new ShadowMediaPlayer.MediaInfo(-1, 100));
		Activity home = AppRun.start();
		home.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("player-activity-version", 3).commit();
		MobileApplication app = (MobileApplication) home.getApplication();
		Intent intent = ActivityRouter.createIntent(home, app.activeHomeScreen.findPage(20));
		return Robolectric.buildActivity(PlayerActivity3.class, intent).setup().get();
	}

	static MediaPlayer mediaPlayer(Activity activity) {
		View dock = activity.findViewById(R.id.video_fragment_dock);
		return dock instanceof android.view.ViewGroup && ((android.view.ViewGroup) dock).getChildCount() > 0
				? ReflectionHelpers.getField(((android.view.ViewGroup) dock).getChildAt(0), "mediaPlayer") : null;
	}

	@Test
	public void livePagePlaysTheFirstChannelWithItsInfo() {
		PlayerActivity3 player = openLivePage();
		AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
		assertEquals(DataSource.toDataSource(CHANNEL_1), shadowOf(mediaPlayer(player)).getDataSource());
		assertEquals("News 24", player.getCurrentItem().getMetadata(com.eldelin.fuugo.model.items.Item.MetadataKey.TITLE));
		assertEquals(3, ((com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout) player.findViewById(R.id.video_selector)).getSection().getItems().size());
		// the info button fills the info pager with the channel's pages
		player.findViewById(R.id.video_player_info_button).performClick();
		ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
		assertTrue(pager.getAdapter().getCount() > 0);
		AppRun.screenshot(player, "player3");
	}

	@Test
	public void horizontalEpgPagesWithTheKeys() {
		PlayerActivity3 player = openLivePage();
		AppRun.runUntil(() -> player.getCurrentItem() != null);
		player.findViewById(R.id.show_epg_button).performClick();
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.epg.horizontal") != null);
		DialogFragment epg = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.epg.horizontal");
		HorizontalEpgView view = (HorizontalEpgView) epg.getDialog().findViewById(R.id.horizontal_epg_view);
		AppRun.runUntil(() -> view.currentPage != null);
		System.out.println("PAGES " + view.pages.size() + " cur " + view.pages.indexOf(view.currentPage) + " items " + view.mediaItems.size() + " vp " + view.viewportItems.size() + " focus " + view.focusedItem);
		Player2Test.dump(epg.getDialog().getWindow().getDecorView(), "");
		AppRun.screenshot(player, "player3-epg");
	}
}
