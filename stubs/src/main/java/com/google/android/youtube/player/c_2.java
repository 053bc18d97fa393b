// Stand-in for the YouTube Android Player API's player (obfuscated name c_2 and listener names, as the app calls them): keeps a playlist, position and play state; renders only a caption naming the video.
package com.google.android.youtube.player;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class c_2 {
	/** Initialization listener: a(player, wasRestored) on success, a(result) on failure. */
	public interface b_2 {
		void a(c_2 player, boolean wasRestored);

		void a(com.google.android.youtube.player.b_2 result);
	}

	// The two fragments implement different parts of the listeners below, hence the empty defaults.

	/** Playback events: d_() playing, e() paused, f() stopped, n() buffering. */
	public interface a_2 {
		default void d_() {
		}

		default void e() {
		}

		default void f() {
		}

		default void n() {
		}
	}

	/** Full-screen listener. */
	public interface c_3 {
		default void c(boolean fullscreen) {
		}
	}

	/** Playlist events: b() previous, j() next, e_() playlist ended. */
	public interface d {
		default void b() {
		}

		default void j() {
		}

		default void e_() {
		}
	}

	public final List<String> playlist = new ArrayList<>();
	public int index = -1;
	public boolean playing;
	public boolean fullscreen;
	public boolean controls = true;
	private int position;
	private long since;
	private a_2 playbackListener;
	private c_3 fullscreenListener;
	private d playlistListener;
	/** Redraws the fragment's caption. */
	Runnable changed;

	c_2() {
	}

	/** Loads the videos and plays the one at index from startMillis. */
	public void a(List<String> videoIds, int index, int startMillis) {
		playlist.clear();
		playlist.addAll(videoIds);
		this.index = index;
		position = startMillis;
		playing = false;
		b();
	}

	/** Plays (or resumes) the current video. */
	public void b() {
		if (!playing && index >= 0 && index < playlist.size()) {
			since = SystemClock.uptimeMillis();
			playing = true;
			changed.run();
			if (playbackListener != null) {
				playbackListener.d_();
			}
		}
	}

	/** Pauses. */
	public void c() {
		if (playing) {
			position = d();
			playing = false;
			changed.run();
			if (playbackListener != null) {
				playbackListener.e();
			}
		}
	}

	/** Position in the current video, in milliseconds. */
	public int d() {
		return playing ? position + (int) (SystemClock.uptimeMillis() - since) : position;
	}

	/** Length of the current video: unknown, since nothing is rendered. */
	public int e() {
		return 0;
	}

	/** Releases the player. */
	public void a() {
		playing = false;
		playlist.clear();
		index = -1;
	}

	/** Shows or hides the player's own controls. */
	public void b(boolean show) {
		controls = show;
	}

	/** Enters or leaves full screen. */
	public void a(boolean fullscreen) {
		if (this.fullscreen != fullscreen) {
			this.fullscreen = fullscreen;
			if (fullscreenListener != null) {
				fullscreenListener.c(fullscreen);
			}
		}
	}

	/** Lets the host draw around the player: the stand-in draws no frame of its own to drop. */
	public void f() {
	}

	public void a(a_2 listener) {
		playbackListener = listener;
	}

	public void a(c_3 listener) {
		fullscreenListener = listener;
	}

	/** Kept, but never called: no video ever ends without a renderer. */
	public void a(d listener) {
		playlistListener = listener;
	}
}
