package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.eldelin.fuugo.model.items.Item;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {

	/** Taps the card titled title on the first page and returns the player it opens, playing. */
	static PlayerActivity play(String title, List<ShadowMediaPlayer> players) {
		Streams.install();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_dataset_url", "browse.json").commit();
		HomeActivity home = (HomeActivity) AppRun.start();
		AppRun.runUntil(() -> tapItem(home.getWindow().getDecorView(), title));
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		AppRun.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying());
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

	@Test
	public void playerPlaysPausesSeeksAndMovesToTheNextClip() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		PlayerActivity player = play("Harbour at dawn", players);
		ShadowMediaPlayer media = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-1.m3u8"), media.getDataSource());
		assertEquals(View.GONE, player.findViewById(R.id.video_frame_loading_screen_root).getVisibility());
		AppRun.screenshot(player, "player");

		View playPause = player.findViewById(R.id.player_control_toggle_play_pause_button);
		playPause.performClick();
		assertFalse(media.isReallyPlaying());
		playPause.performClick();
		assertTrue(media.isReallyPlaying());

		// a VOD clip: the seek bar runs over its 95 s and a drag seeks the MediaPlayer
		SeekBar bar = (SeekBar) player.findViewById(R.id.player_control_seek_bar);
		assertEquals(95000, bar.getMax());
		bar.setProgress(60000);
		((SeekBar.OnSeekBarChangeListener) player.findViewById(R.id.player_control)).onStopTrackingTouch(bar);
		AppRun.runUntil(() -> media.getCurrentPositionRaw() >= 60000);

		// at its end the playlist moves to the next clip of the section
		AppRun.runUntil(() -> players.get(players.size() - 1) != media && players.get(players.size() - 1).isReallyPlaying());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feed/media/clip-4.m3u8"), players.get(players.size() - 1).getDataSource());
	}
}
