package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.eldelin.fuugo.model.items.Item;

import android.support.v4.app.DialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.backend.Collector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {

	/** Taps the card titled title on the first page and returns the player it opens, playing. */
	static PlayerActivity play(String title, List<ShadowMediaPlayer> players) {
		LivePageTest.newProcess();
		Streams.install();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		HomeActivity home = (HomeActivity) AppRun.start();
		AppRun.runUntil(() -> tapItem(home.getWindow().getDecorView(), title));
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		View loading = player.findViewById(R.id.video_frame_loading_screen_root);
		AppRun.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying() && loading.getVisibility() == View.GONE);
		return player;
	}

	/** Taps the adapter item (gallery card) whose item has that title; false when none shows it yet */
	static boolean tapItem(View view, String title) {
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof Item && title.equals(((Item) item).getMetadata(Item.MetadataKey.TITLE))) {
					return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i)) || true;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tapItem(((ViewGroup) view).getChildAt(i), title)) {
				return true;
			}
		}
		return false;
	}

	/** A finger's tap on the view's centre */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** Later tests start without the items these ones parsed and played */
	@After
	public void endProcess() {
		LivePageTest.newProcess();
	}

	@Test
	public void playerPlaysPausesSeeksAndMovesToTheNextClip() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		PlayerActivity player = play("Harbour at dawn", players);
		ShadowMediaPlayer media = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-1.m3u8"), media.getDataSource());

		View playPause = player.findViewById(R.id.player_control_toggle_play_pause_button);
		playPause.performClick();
		assertFalse(media.isReallyPlaying());
		playPause.performClick();
		assertTrue(media.isReallyPlaying());

		// a tap on the video shows the controls; a VOD clip's seek bar runs over its 95 s and a drag seeks
		tap(player.findViewById(R.id.video_frame_videoview));
		AppRun.runUntil(() -> player.findViewById(R.id.player_control).getVisibility() == View.VISIBLE);
		AppRun.screenshot(player, "player-controls");
		SeekBar bar = (SeekBar) player.findViewById(R.id.player_control_seek_bar);
		assertEquals(95000, bar.getMax());
		bar.setProgress(60000);
		((SeekBar.OnSeekBarChangeListener) player.findViewById(R.id.player_control)).onStopTrackingTouch(bar);
		AppRun.runUntil(() -> media.getCurrentPositionRaw() >= 60000);

		// at its end the playlist moves to the next clip of the section
		AppRun.runUntil(() -> players.get(players.size() - 1) != media && players.get(players.size() - 1).isReallyPlaying());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-4.m3u8"), players.get(players.size() - 1).getDataSource());
	}

	@Test
	public void playbackEventsReachTheCollector() {
		Collector.events.clear();
		play("Harbour at dawn", new ArrayList<>());
		AppRun.runUntil(() -> Collector.events.stream().anyMatch(event -> event.contains("\"local\"")));
	}

	@Test
	public void aFailingStreamRestartsTwiceThenShowsTheErrorDialog() {
		LivePageTest.newProcess();
		Streams.install();
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-1.m3u8"), new IOException("refused"));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		HomeActivity home = (HomeActivity) AppRun.start();
		AppRun.runUntil(() -> tapItem(home.getWindow().getDecorView(), "Harbour at dawn"));
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		AppRun.runUntil(() -> player.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
		AppRun.screenshot(player, "player-error");
		assertEquals(3, players.size());
		assertNotNull(LivePageTest.find(((DialogFragment) player.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DialogFragment).findFirst().get()).getDialog().getWindow().getDecorView(), "Playback failed too many times."));
	}
}
