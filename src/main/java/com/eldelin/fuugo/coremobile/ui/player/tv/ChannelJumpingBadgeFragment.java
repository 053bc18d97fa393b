/*
 * Shows a channel number being typed as a zero-padded three-digit badge and, once no digit has
 * arrived for 2000 ms, hands the number to the host activity through ChannelJumper.jumpToChannel.
 * The digits live in channelNumber: newInstance seeds it, appendDigit extends it, saved state
 * keeps it across recreation, and the runnable parses it. Each new digit cancels and reposts the
 * delayed jump, and onPause removes it.
 */
package com.eldelin.fuugo.coremobile.ui.player.tv;

import com.eldelin.fuugo.coremobile.R;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


@Deprecated
public final class ChannelJumpingBadgeFragment extends Fragment {

	/**
	 * Unpadded digits. appendDigit stops adding at three, but newInstance stores any position as
	 * it is, so 1234 keeps four digits and gets no padding.
	 */
	private String channelNumber = "";
	private TextView badgeView;
	private Handler handler = new Handler();
	private ChannelJumpRunnable jumpRunnable = new ChannelJumpRunnable();
	private ChannelJumper channelJumper = null;

	public static ChannelJumpingBadgeFragment newInstance(int position) {
		ChannelJumpingBadgeFragment fragment = new ChannelJumpingBadgeFragment();
		fragment.channelNumber = String.valueOf(position);
		return fragment;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement ChannelJumper; otherwise attaching fails with a
			// ClassCastException that names the activity.
			channelJumper = (ChannelJumper) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ChannelJumper");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fields set by newInstance are lost when the system recreates the fragment, so the saved
		// string takes over here.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("channel_number")) {
			channelNumber = savedInstanceState.getString("channel_number");
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("channel_number", channelNumber);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		badgeView = (TextView) inflater.inflate(
				R.layout.fragment_channel_jumping_badge, container, false);
		badgeView.setText(formatChannelNumber());
		return badgeView;
	}

	/**
	 * Pads with zeros up to three characters: "7" gives "007" and "42" gives "042". Four or more
	 * digits get no zeros, because 3 - length is then not positive.
	 */
	private String formatChannelNumber() {
		int length = channelNumber.length();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 3 - length; i++) {
			text.append("0");
		}
		text.append(channelNumber);
		return text.toString();
	}

	@Override
	public final void onResume() {
		super.onResume();
		handler.postDelayed(jumpRunnable, 2000);
	}

	@Override
	public final void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}

	public final void appendDigit(int digit) {
		// A fourth digit is ignored and does not restart the timer.
		if (channelNumber.length() < 3) {
			channelNumber += digit;
			new StringBuilder("update() - ").append(channelNumber);
			badgeView.setText(formatChannelNumber());
			badgeView.requestLayout();

			// Reset Jump Runnable
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(jumpRunnable, 2000);
		}
	}

	// //////////////////
	// HANDLERS /////////
	// ////////////////
	private final class ChannelJumpRunnable implements Runnable {
		@Override
		public final void run() {
			int channel = Integer.parseInt(channelNumber);
			channelJumper.jumpToChannel(channel);
		}
	}

	// //////////////////
	// CALLBACK ////////
	/////////////////////
	public interface ChannelJumper {
		void jumpToChannel(int value);
	}
}
