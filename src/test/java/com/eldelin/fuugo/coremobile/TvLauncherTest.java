package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.eldelin.fuugo.coremobile.ui.sections.PageLayout;

/** The TV launcher, started by an intent as a TV host starts it once the app has its home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvLauncherTest {

	@org.junit.Before
	public void newProcess() {
		new Player2Test().newProcess();
	}

	@Test
	public void pageButtonsShowAndOpenPages() {
		Activity home = AppRun.start();
		TvLauncherActivity tv = Robolectric.buildActivity(TvLauncherActivity.class, new Intent(home, TvLauncherActivity.class)).setup().get();
		ViewGroup panel = (ViewGroup) tv.findViewById(R.id.tv_launcher_button_panel);
		PageLayout pageLayout = (PageLayout) tv.findViewById(R.id.section_root);
		View promo = tv.findViewById(R.id.tv_launcher_promo_root);
		// one button a page, then the settings button; the first (home) page shows in place
		assertEquals("Home", ((Button) panel.getChildAt(0)).getText().toString());
		assertEquals("Live", ((Button) panel.getChildAt(1)).getText().toString());
		assertFalse(panel.getChildAt(panel.getChildCount() - 1) instanceof Button);
		assertTrue(panel.getChildAt(0).isActivated());
		assertEquals(View.VISIBLE, promo.getVisibility());
		assertTrue(pageLayout.getChildCount() > 0);
		AppRun.screenshot(tv, "tv-launcher");

		// focusing the live page clears the sections and fades to its background image
		// (a D-pad moving onto the button takes the window out of touch mode)
		assertTrue(panel.getChildAt(1).requestFocusFromTouch());
		assertEquals(View.GONE, promo.getVisibility());
		// clicking it leaves through the router to the live page
		panel.getChildAt(1).performClick();
		assertTrue(tv.isFinishing());
		assertEquals(LiveHomeActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsButtonOpensSettings() {
		Activity home = AppRun.start();
		TvLauncherActivity tv = Robolectric.buildActivity(TvLauncherActivity.class, new Intent(home, TvLauncherActivity.class)).setup().get();
		ViewGroup panel = (ViewGroup) tv.findViewById(R.id.tv_launcher_button_panel);
		panel.getChildAt(panel.getChildCount() - 1).performClick();
		assertEquals(ActivityRouter.getSettingsClass().getName(), shadowOf(tv).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aRebuiltRowHoldsEachButtonOnceAndBackAsksOnce() {
		Activity home = AppRun.start();
		TvLauncherActivity tv = Robolectric.buildActivity(TvLauncherActivity.class, new Intent(home, TvLauncherActivity.class)).setup().get();
		ViewGroup panel = (ViewGroup) tv.findViewById(R.id.tv_launcher_button_panel);
		int pages = ((MobileApplication) tv.getApplication()).activeHomeScreen.pages.size();
		// the app reports ready again (as once it has loaded its feed anew): the row is built anew, a button a page and settings
		tv.sendBroadcast(new Intent("com.eldelin.fuugo.core.event.ready"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pages + 1, panel.getChildCount());
		// one press of BACK (down, then up) asks once whether to exit
		tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		tv.getSupportFragmentManager().executePendingTransactions();
		assertEquals(1, tv.getSupportFragmentManager().getFragments().stream()
				.filter(fragment -> fragment != null && "com.eldelin.fuugo.core.tag.exit".equals(fragment.getTag())).count());
	}
}
