// Stand-in for the YouTube Android Player API's player fragment (obfuscated name d, as the app calls it): hands its listener a c_2 player (or, as the library does, a failure when the YouTube app is not installed) and keeps the player's playlist across a restart.
package com.google.android.youtube.player;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class d extends Fragment {
	private c_2 player;
	private TextView caption;
	private Bundle restored;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restored = savedInstanceState != null ? savedInstanceState.getBundle("youtube.player") : null;
	}

	/** Initializes the player; the listener hears of it once the fragment's current step is done. */
	public void a(final String developerKey, final c_2.b_2 listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				if (developerKey == null || developerKey.isEmpty()) {
					listener.a(new b_2("INVALID_DEVELOPER_KEY"));
					return;
				}
				try {
					getActivity().getPackageManager().getPackageInfo(b_2.YOUTUBE_APP, 0);
				} catch (PackageManager.NameNotFoundException e) {
					listener.a(new b_2(b_2.SERVICE_MISSING));
					return;
				}
				player = new c_2();
				player.changed = new Runnable() {
					@Override
					public void run() {
						if (caption != null) caption.setText((player.playing ? "Playing" : "Paused") + " YouTube video " + player.playlist.get(player.index));
					}
				};
				if (restored != null) {
					player.a(restored.getStringArrayList("playlist"), restored.getInt("index"), restored.getInt("position"));
				}
				listener.a(player, restored != null);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.BLACK);
		caption = new TextView(inflater.getContext());
		caption.setTextColor(Color.WHITE);
		caption.setGravity(Gravity.CENTER);
		view.addView(caption, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (player != null && !player.playlist.isEmpty()) {
			Bundle state = new Bundle();
			state.putStringArrayList("playlist", new ArrayList<>(player.playlist));
			state.putInt("index", player.index);
			state.putInt("position", player.d());
			outState.putBundle("youtube.player", state);
		}
	}
}
