package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.eldelin.fuugo.coremobile.ui.channelselector.ChannelSelectorDialog;
import com.eldelin.fuugo.coremobile.ui.channelselector.EpgDialogFragment;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduleUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpgTest {

	/** The fragment of that type shown by the manager or by one of its fragments */
	static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
		for (Fragment fragment : manager.getFragments() == null ? new ArrayList<Fragment>() : manager.getFragments()) {
			if (type.isInstance(fragment) && (!(fragment instanceof DialogFragment) || ((DialogFragment) fragment).getDialog() != null)) {
				return type.cast(fragment);
			}
			T nested = fragment == null ? null : shown(fragment.getChildFragmentManager(), type);
			if (nested != null) {
				return nested;
			}
		}
		return null;
	}

	static View window(DialogFragment dialog) {
		return dialog.getDialog().getWindow().getDecorView();
	}

	/** The first programme of the grid still to come (past ones are drawn faded and disabled) */
	static int comingProgramme(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (cell.getAlpha() == 1f && title(cell).length() > 0) {
				return grid.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/** A programme cell's title: artwork, then time, title and description */
	static String title(View cell) {
		return ((TextView) ((ViewGroup) ((ViewGroup) cell).getChildAt(1)).getChildAt(1)).getText().toString();
	}

	/** Later tests start without the items these ones parsed and played */
	@After
	public void endProcess() {
		LivePageTest.newProcess();
	}

	@Test
	public void epgShowsTheStandInsProgrammesAndSelectsChannels() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		LiveHomeActivity live = LivePageTest.openLivePage(players);
		// rows × columns 1 × 4 (the defaults) hold the three channels on one page: no flipping
		assertEquals(View.GONE, live.findViewById(R.id.flipper_next).getVisibility());
		LivePageTest.shot(live, "live-page-channels");
		// the channels' section is EPG-capable: the EPG button shows and opens the guide
		assertEquals(View.VISIBLE, live.findViewById(R.id.show_epg_button).getVisibility());
		live.findViewById(R.id.show_epg_button).performClick();
		AppRun.runUntil(() -> shown(live.getSupportFragmentManager(), EpgDialogFragment.class) != null);
		EpgDialogFragment epg = shown(live.getSupportFragmentManager(), EpgDialogFragment.class);
		AppRun.runUntil(() -> window(epg).findViewById(R.id.epg_grid) != null && comingProgramme((GridView) window(epg).findViewById(R.id.epg_grid)) >= 0);
		assertNotNull(HomePageTest.find(window(epg), "News 24"));
		assertNotNull(HomePageTest.find(window(epg), "Music"));
		assertNull(HomePageTest.find(window(epg), "Sports"));
		LivePageTest.shot(live, "epg");
		// each channel's programmes one under another: a column's cells do not overlap
		GridView grid = (GridView) window(epg).findViewById(R.id.epg_grid);
		for (int i = grid.getNumColumns(); i < grid.getChildCount(); i++) {
			assertTrue(grid.getChildAt(i).getTop() >= grid.getChildAt(i - grid.getNumColumns()).getBottom());
		}

		// a programme still to come opens its info
		int position = comingProgramme(grid);
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		String title = title(cell);
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
		AppRun.runUntil(() -> shown(epg.getChildFragmentManager(), DialogFragment.class) != null);
		DialogFragment info = shown(epg.getChildFragmentManager(), DialogFragment.class);
		assertNotNull(HomePageTest.find(window(info), title));
		LivePageTest.shot(live, "program-info");
		info.dismiss();

		// digits jump to that channel number 2 s after the last one
		window(epg).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
		AppRun.runUntil(() -> HomePageTest.find(window(epg), "003") != null);
		AppRun.runUntil(() -> DataSource.toDataSource("http://127.0.0.1:8765/feed/media/channel-3.m3u8").equals(players.get(players.size() - 1).getDataSource()));
		// the badge goes with the jump: the next digit starts a new number
		window(epg).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
		AppRun.runUntil(() -> HomePageTest.find(window(epg), "001") != null);

		// a channel header selects that channel and closes the guide
		LivePageTest.tap(HomePageTest.find(window(epg), "News 24"));
		AppRun.runUntil(() -> epg.getDialog() == null
				&& DataSource.toDataSource("http://127.0.0.1:8765/symphony/live/channel-1.m3u8").equals(players.get(players.size() - 1).getDataSource()));
	}

	@Test
	public void programGuideMenuOpensTheChannelSelectorOnTheChannels() {
		LiveHomeActivity live = LivePageTest.openLivePage(new ArrayList<>());
		// the action bar shows once full screen is left
		LivePageTest.tap(HomePageTest.find(live.getWindow().getDecorView(), "Full screen"));
		live.onBackPressed();
		AppRun.runUntil(() -> HomePageTest.find(live.getWindow().getDecorView(), "Program guide") != null);
		LivePageTest.tap(HomePageTest.find(live.getWindow().getDecorView(), "Program guide"));
		AppRun.runUntil(() -> shown(live.getSupportFragmentManager(), ChannelSelectorDialog.class) != null);
		ChannelSelectorDialog selector = shown(live.getSupportFragmentManager(), ChannelSelectorDialog.class);
		assertNotNull(HomePageTest.find(window(selector), "1 News 24"));
		assertNotNull(HomePageTest.find(window(selector), "3 Music"));
		// the focused channel's guide loads and its programme on air shows; down past Sports (no
		// guide, an empty panel) to Music and its programme on air
		TextView title = (TextView) window(selector).findViewById(R.id.program_title);
		AppRun.runUntil(() -> title.getText().toString().equals(onAir(selector)));
		LivePageTest.shot(live, "channel-selector-overlay");
		for (int i = 0; i < 2; i++) {
			selector.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			selector.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
			assertTrue(i == 1 || title.getText().length() == 0);
		}
		assertEquals("Music", selector.channelList.getFocusedItem().getMetadata(Item.MetadataKey.TITLE));
		AppRun.runUntil(() -> title.getText().length() > 0);
		assertEquals(onAir(selector), title.getText().toString());
	}

	@Test
	public void theGuideOpenAsThePageIsMadeAgainClosesAndOpensAgain() {
		LiveHomeActivity live = LivePageTest.openLivePage(new ArrayList<>());
		live.findViewById(R.id.show_epg_button).performClick();
		AppRun.runUntil(() -> shown(live.getSupportFragmentManager(), EpgDialogFragment.class) != null);
		EpgDialogFragment epg = shown(live.getSupportFragmentManager(), EpgDialogFragment.class);
		AppRun.runUntil(() -> window(epg).findViewById(R.id.epg_grid) != null);
		// the phone turns to its dark theme: the page is made again from its saved state
		RuntimeEnvironment.setQualifiers("+night");
		live.recreate();
		AppRun.runUntil(live::isDestroyed);
		LiveHomeActivity again = (LiveHomeActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
		// the guide has gone; its button opens it anew, on the channels' programmes
		assertNull(again.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.epg.vertical"));
		again.findViewById(R.id.show_epg_button).performClick();
		AppRun.runUntil(() -> shown(again.getSupportFragmentManager(), EpgDialogFragment.class) != null);
		EpgDialogFragment guide = shown(again.getSupportFragmentManager(), EpgDialogFragment.class);
		AppRun.runUntil(() -> window(guide).findViewById(R.id.epg_grid) != null && comingProgramme((GridView) window(guide).findViewById(R.id.epg_grid)) >= 0);
	}

	/** The title of the focused channel's programme on air, once its guide is loaded */
	private static String onAir(ChannelSelectorDialog selector) {
		Item programme = ScheduleUtils.getCurrent(((Channel) selector.channelList.getFocusedItem()).getPrograms());
		return programme == null ? null : programme.getMetadata(Item.MetadataKey.TITLE);
	}
}
