package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YouTubeTest {

	@Test
	public void playsTheYouTubeClip() {
		CastTest.startApp();
		CastTest.play("Mountain pass", PlayerActivity.class);
		PlayerActivity player = AppRun.next(PlayerActivity.class);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		com.eldelin.fuugo.coremobile.ui.player.YouTubePlayerFragment f = (com.eldelin.fuugo.coremobile.ui.player.YouTubePlayerFragment) player.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player");
		try { java.lang.reflect.Field pf = com.google.android.youtube.player.d.class.getDeclaredField("player"); pf.setAccessible(true); com.google.android.youtube.player.c_2 p = (com.google.android.youtube.player.c_2) pf.get(f);
		System.out.println("DBG player=" + p + " ids=" + (p == null ? null : p.playlist + " idx " + p.index + " playing " + p.playing)); } catch (Exception e) { throw new AssertionError(e); }
		System.out.println("DBG curtain=" + player.findViewById(R.id.curtain).getVisibility() + " gallery=" + player.findViewById(R.id.video_selector_fullscreen).getVisibility() + " info " + player.findViewById(R.id.video_info_root).getVisibility());
		AppRun.screenshot(player, "youtube-player");
	}
}
