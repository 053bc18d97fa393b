/*
 * Tests YouTube playback with Robolectric. open() installs packages through CastTest, plays the
 * "Mountain pass" item, waits for the activity that play starts, and builds that player activity
 * from the captured intent. player() then uses reflection to read the c_2 object from the "player"
 * field of the fragment found by tag. The tests check the video id the player plays, that a
 * reopened PlayerActivity resumes near where the first one stopped, and the four-entry playlist
 * PlayerActivity2 is given. A last test checks that without the YouTube app installed, a dialog
 * offers it from the store.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.c_2;
import com.google.android.youtube.player.d;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YouTubeTest {

	@Test
	public void playsTheYouTubeItemAndRemembersWhereItStopped() throws Exception {
		installYouTube();
		CastTest.startApp();
		ActivityController<PlayerActivity> first = open(PlayerActivity.class);
		c_2 player = player(first.get(), "com.eldelin.fuugo.core.tag.local.player");
		assertTrue(player.playing);
		assertEquals("aBcD123", player.playlist.get(player.index));
		assertEquals(View.VISIBLE, first.get().findViewById(R.id.video_selector_fullscreen).getVisibility());
		AppRun.screenshot(first.get(), "youtube-player");

		// The position is read only after this idling, so the first player has moved on from its
		// start before it is torn down.
		CastTest.idle(30);
		int stoppedAt = player.d();
		// The first activity is fully destroyed before the second is opened, so the second player
		// can only learn the position from what the app kept on the way down.
		first.pause().stop().destroy();
		PlayerActivity again = open(PlayerActivity.class).get();
		player = player(again, "com.eldelin.fuugo.core.tag.local.player");
		assertEquals("aBcD123", player.playlist.get(player.index));
		// The expected position is the stop point plus 2000, with 500 either side allowed; a stop
		// at 30000 accepts 31500 through 32500.
		assertEquals(stoppedAt + 2000, player.d(), 500);
	}

	@Test
	public void player2PlaysTheYouTubeItemInItsPlaylist() throws Exception {
		installYouTube();
		CastTest.startApp();
		PlayerActivity2 activity = open(PlayerActivity2.class).get();
		c_2 player = player(activity, "com.eldelin.fuugo.core.tag.youtube.player");
		assertTrue(player.playing);
		// PlayerActivity2 gets the video in slot 1 of a four-entry list whose other entries are
		// empty strings, and index points at that slot.
		assertEquals(Arrays.asList("", "aBcD123", "", ""), player.playlist);
		assertEquals(1, player.index);
		AppRun.screenshot(activity, "youtube-player2");
	}

	@Test
	public void withoutTheYouTubeAppTheLibraryOffersIt() {
		// installYouTube is left out on purpose, so the library finds no YouTube app and shows its
		// own dialog.
		CastTest.startApp();
		open(PlayerActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("YouTube app"));
		// The positive button is expected to start a store intent; idling lets that start go
		// through before the next started activity is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CastTest.idle(1);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.google.android.youtube", store.getDataString());
	}

	private static void installYouTube() {
		CastTest.install("com.google.android.youtube");
	}

	/** The YouTube item opened in the player, as its card's tap opens it; the player initialized. */
	private static <T extends CastPlayerActivity> ActivityController<T> open(Class<T> type) {
		// The Google services package is installed before playing, for every kind of player
		// activity.
		CastTest.install("com.google.android.gms");
		CastTest.play("Mountain pass", type);
		// A one-element array lets the lambda store the intent it polled, because a lambda can
		// only capture effectively final locals.
		Intent[] started = new Intent[1];
		// runUntil polls until an activity start shows up; that same call also consumes the
		// intent, which is why it is kept in started.
		AppRun.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// setup() takes the activity through create, start and resume, so the fragment and its
		// player exist before the final idle.
		ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
		CastTest.idle(2);
		return controller;
	}

	/** The stand-in player the fragment was handed. */
	private static c_2 player(CastPlayerActivity activity, String tag) throws Exception {
		// findFragmentByTag returns null for an unknown tag, and reading an instance field from
		// null then throws NullPointerException.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// The field is declared on class d, so it is looked up there rather than on the fragment's
		// runtime class; the fragment must be a d or a subclass of it.
		Field field = d.class.getDeclaredField("player");
		field.setAccessible(true);
		return (c_2) field.get(fragment);
	}
}
