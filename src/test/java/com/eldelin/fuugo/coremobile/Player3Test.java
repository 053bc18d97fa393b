package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.util.ReflectionHelpers;

import com.eldelin.fuugo.coremobile.ui.HorizontalEpgView;
import com.eldelin.fuugo.coremobile.ui.curtain.MiniEpgView;
import com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;

/** The third player, opened with the intent the router gives for the live page once the preference selects it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Player3Test {

	static final String CHANNEL_1 = "http://127.0.0.1:8765/symphony/live/channel-1.m3u8";

	static PlayerActivity3 openLivePage() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHANNEL_1), new ShadowMediaPlayer.MediaInfo(86400000, 100));
		Activity home = AppRun.start();
		home.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("player-activity-version", 3).commit();
		MobileApplication app = (MobileApplication) home.getApplication();
		Intent intent = ActivityRouter.createIntent(home, app.activeHomeScreen.findPage(20));
		return Robolectric.buildActivity(PlayerActivity3.class, intent).setup().get();
	}

	static MediaPlayer mediaPlayer(Activity activity) {
		View dock = activity.findViewById(R.id.video_fragment_dock);
		return ((ViewGroup) dock).getChildAt(0) instanceof com.eldelin.fuugo.coremobile.ui.VideoPlayerView
				? ReflectionHelpers.getField(((ViewGroup) dock).getChildAt(0), "mediaPlayer") : null;
	}

	@org.junit.Before
	public void newProcess() {
		new Player2Test().newProcess();
	}

	@Test
	public void livePagePlaysTheFirstChannelWithItsInfo() {
		PlayerActivity3 player = openLivePage();
		AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
		assertEquals(DataSource.toDataSource(CHANNEL_1), shadowOf(mediaPlayer(player)).getDataSource());
		assertEquals("News 24", player.getCurrentItem().getMetadata(Item.MetadataKey.TITLE));
		assertEquals(3, ((GallerySectionLayout) player.findViewById(R.id.video_selector)).getSection().getItems().size());
		// the info page needs a config with subtitles, which the router's live config has not
		player.findViewById(R.id.video_player_info_button).performClick();
		ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
		assertEquals(0, pager.getAdapter().getCount());
		// the EPG page: the channel's guide, loaded from its epg_url
		player.findViewById(R.id.video_player_epg_button).performClick();
		AppRun.runUntil(() -> pager.getChildCount() == 1 && ((MiniEpgView) pager.getChildAt(0)).epgList.getCount() > 1);
		AppRun.screenshot(player, "player3");
		// the programme on air offers playing live and from its beginning, which seeks back to its start
		ListView list = ((MiniEpgView) pager.getChildAt(0)).epgList;
		int onAir = 0;
		while (!(list.getItemAtPosition(onAir) instanceof ScheduledItem && ScheduleUtils.isOnAir((ScheduledItem) list.getItemAtPosition(onAir)))) {
			onAir++;
		}
		ScheduledItem programme = (ScheduledItem) list.getItemAtPosition(onAir);
		list.performItemClick(null, onAir, 0);
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.media.item.info") != null);
		Dialog info = ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.media.item.info")).getDialog();
		assertEquals(View.VISIBLE, info.findViewById(R.id.playButton).getVisibility());
		info.findViewById(R.id.playFromBeginningButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(System.currentTimeMillis() - programme.getStartTime().getTime(), mediaPlayer(player).getCurrentPosition(), 2000);
	}

	@Test
	public void castSwitchesToRemoteControlsAndBack() throws Exception {
		android.content.pm.PackageInfo services = new android.content.pm.PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
		PlayerActivity3 player = openLivePage();
		AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
		// the cast button connects the device: the dock gets the remote controls, which load the channel there
		CastTest.tapCastButton(player);
		AppRun.runUntil(() -> player.castManager.isConnected() && player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player") instanceof com.eldelin.fuugo.player.api.cast.CastPlayer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(CHANNEL_1, player.castManager.getRemoteMediaInformation().getContentId());
		// again: back to the local MediaPlayer at the synced position
		CastTest.tapCastButton(player);
		AppRun.runUntil(() -> mediaPlayer(player) != null && mediaPlayer(player).isPlaying());
		assertTrue(player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player") instanceof com.eldelin.fuugo.player.api.MediaPlayerControls);
	}

	@Test
	public void aPlayAskedForAsTheDeviceConnectsStartsThere() throws Exception {
		CastTest.install("com.google.android.gms");
		PlayerActivity3 player = openLivePage();
		// before the channel plays here, the device connects as a play is asked for (a login
		// done, say): the play reaches the remote player before it is docked
		CastTest.tapCastButton(player);
		ReflectionHelpers.callInstanceMethod(player, "playSelectedVideo");
		AppRun.runUntil(() -> player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player") instanceof com.eldelin.fuugo.player.api.cast.CastPlayer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(player.castManager.getRemoteMediaInformation());
		assertEquals(CHANNEL_1, player.castManager.getRemoteMediaInformation().getContentId());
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
		assertEquals(3, view.viewportItems.size());
		int now = view.pages.indexOf(view.currentPage);
		String nowSlot = firstSlot(view);
		// the rows of the channels with a guide load their programmes; Sports has none
		AppRun.runUntil(() -> cell(view, 0).getTag() instanceof ScheduledItem && cell(view, 2).getTag() instanceof ScheduledItem);
		assertEquals("No Program Info", ((TextView) cell(view, 1)).getText().toString());
		AppRun.screenshot(player, "player3-epg");

		// a programme opens its info (the guide offers no play buttons)
		ScheduledItem programme = (ScheduledItem) cell(view, 0).getTag();
		cell(view, 0).performClick();
		AppRun.runUntil(() -> epg.getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.media.item.info") != null);
		DialogFragment info = (DialogFragment) epg.getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.media.item.info");
		assertEquals(programme.getMetadata(Item.MetadataKey.TITLE), ((TextView) info.getDialog().findViewById(R.id.dialog_header)).getText().toString());
		assertEquals(View.VISIBLE, info.getDialog().findViewById(R.id.okButton).getVisibility());
		assertEquals(View.GONE, info.getDialog().findViewById(R.id.playButton).getVisibility());
		info.dismiss();

		// right from a row without programmes pages forward after the key's delay, left back again
		// (on the day's last page, from 22:00, left first)
		boolean last = now == view.pages.size() - 1;
		View row = cell(view, 1);
		assertTrue(row.requestFocusFromTouch());
		press(epg, last ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(last ? now - 1 : now + 1, view.pages.indexOf(view.currentPage));
		assertNotEquals(nowSlot, firstSlot(view));
		row = cell(view, 1);
		assertTrue(row.requestFocusFromTouch());
		press(epg, last ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(now, view.pages.indexOf(view.currentPage));
		assertEquals(nowSlot, firstSlot(view));
	}

	/** The first view in the row of the channel at index */
	private static View cell(HorizontalEpgView view, int index) {
		return ((ViewGroup) view.pager.findViewWithTag(view.mediaItems.get(index))).getChildAt(0);
	}

	private static String firstSlot(HorizontalEpgView view) {
		return ((android.widget.TextView) view.timeSlotIndicator.getChildAt(0)).getText().toString();
	}

	/** A D-pad key pressed and released on the dialog, then the move's delay and animation run out. */
	private static void press(DialogFragment dialog, int keyCode) {
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
