/*
 * Adapts the shared player controller and overlays to a TV screen. Once the activity exists, it
 * reads the PlayerConfig from the activity's intent and, for a PlayerActivity2 host, that host's
 * EPG and comment flags, then hides the controller buttons they rule out. It keeps the activity's
 * TvInfoView and CommentView: while the controls are shown it refreshes the info view and hides
 * comments, and when the controls go it fades comments back in. After each play it moves focus to
 * the first available control unless one already has it.
 */
package com.eldelin.fuugo.coremobile.ui.player.tv;

import com.eldelin.fuugo.coremobile.R;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.PlayerActivity2;
import com.eldelin.fuugo.coremobile.ui.player2.MediaPlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player2.PlayerController;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.AspectRatio;

@Deprecated
public final class TvPlayerControlsFragment extends MediaPlayerFragment {

	private TvInfoView tvInfoView;
    public CommentView commentView;
    public ImageButton toggleCommentsButton;

	public static TvPlayerControlsFragment newInstance() {
		return new TvPlayerControlsFragment();
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The config comes from the activity's launch extras, not from fragment arguments, so the
        // host intent must carry it under this key.
        Bundle args = getActivity().getIntent().getExtras();
        PlayerConfig config = args.getParcelable("com.eldelin.fuugo.core.extras.id.player.config");

        // Any other host keeps both flags false, which hides the EPG button and the comments
        // toggle below.
        boolean useBackendEpg = false;
        boolean useComments = false;
        if (getActivity() instanceof PlayerActivity2)
        {
            PlayerActivity2 activity = (PlayerActivity2) getActivity();
            useBackendEpg = activity.isBackendEpgEnabled();
            useComments = activity.isCommentsEnabled();
        }

		// Hide the controls that are not available
		PlayerController mediaControls = (PlayerController) getActivity().findViewById(R.id.player_control);

        // The EPG button stays only when the config allows shuffle and the host enables backend
        // EPG.
        if (config.isShuffle() == false || useBackendEpg == false) {
            mediaControls.findViewById(R.id.player_control_epg_button).setVisibility(View.GONE);
        }

        toggleCommentsButton = (ImageButton) mediaControls.findViewById(R.id.player_control_toggle_comments_button);

        // The comments toggle needs both config.isControls() and the host's comment flag.
        if (config.isControls() == false || useComments == false)
        {
            toggleCommentsButton.setVisibility(View.GONE);
        }

		if (!config.isVisible())
        {
			mediaControls.findViewById(R.id.player_control_video_selector_button).setVisibility(View.GONE);
		}

        if (!config.isFullscreen())
        {
            mediaControls.findViewById(R.id.player_control_channel_selector_button).setVisibility(View.GONE);
        }

		// These views come from the activity layout, which exists by onActivityCreated.
		// setControlsVisible and updateTvInfo use these fields without a null check.
		tvInfoView = (TvInfoView) getActivity().findViewById(R.id.tv_info_view);

        commentView = (CommentView) getActivity().findViewById(R.id.comment_view);
        commentView.setVisibility(View.GONE);
	}

	// ////////////////////
	// VIDEO HANDLING ///
	// //////////////////
	@Override
	public final void play(Video video) {
		super.play(video);
		// If the view had focus, keep the focus on the view
		isSeekable();
	}

	/**
	 * Brings the focus on the first available control unless one of the
	 * controls already has it.
	 */
	private void isSeekable() {
		// The array order sets focus priority: the channel selector is tried first and the seek
		// bar last.
		int[] buttons = {
				R.id.player_control_channel_selector_button,
				R.id.player_control_epg_button,
				R.id.player_control_toggle_play_pause_button,
				R.id.player_control_toggle_comments_button,
				R.id.player_control_toggle_view_mode_button,
				R.id.player_control_seek_bar2 };

		boolean directlySelectFocus = true;
		View currentFocus = getActivity().getCurrentFocus();
		// The first pass only checks whether one of these controls already holds focus; if one
		// does, focus is left where it is.
		for (int id : buttons) {
			View view = getActivity().findViewById(id);
			if (view != null) {
				if (view == currentFocus) {
					directlySelectFocus  = false;
				}
			}
		}
		if (directlySelectFocus ) {
			// The second pass stops at the first present control that accepts focus; if none
			// accepts, focus stays unchanged.
			for (int id : buttons) {
				View view = getActivity().findViewById(id);
				if (view != null) {
					if (view.requestFocus()) {
						return;
					}
				}
			}
		}
	}

	// ////////////////////////////
	// CUSTOM VIEW & HANDLERS ///
	// //////////////////////////
	@Override
	public final void setControlsVisible(boolean visible) {
		super.setControlsVisible(visible);

		if (visible)
        {
            // Pending comment tasks are dropped so that no comment timeout runs while the controls
            // are shown.
            commentView.handler.removeCallbacksAndMessages(null);
            if (commentView.shown)
            {
                commentView.animatorLayer.clearAnimation();
                commentView.clearAnimation();
                commentView.startAnimation(AnimationUtils.loadAnimation(commentView.getContext(), R.anim.fade_out));
                commentView.setVisibility(View.INVISIBLE);
            }

			// Reloading the last item refreshes the header and the current program each time the
			// controls appear.
			if (tvInfoView.program != null)
            {
				tvInfoView.loadData(tvInfoView.program);
			}

            PlayerController mediaControls = (PlayerController) getActivity().findViewById(R.id.player_control);

			if (mediaControls.getVisibility() != View.VISIBLE) {
				isSeekable();
			}
		}
        else
        {
            // Comments come back only if they were shown before. When the queue is not empty, the
            // next comment is scheduled 20000 ms later.
            if (commentView.shown)
            {
                commentView.fadeIn();
                if (commentView.comments.size() > 0)
                {
                    // Schedule the timeout of the comments
                    commentView.handler.postDelayed(new CommentView.NextCommentTask(commentView), 20000);
                }
            }
		}
	}

	/**
	 * A null item is ignored, leaving the info view on what it last loaded.
	 */
	public final void updateTvInfo(Item configItem) {
		new StringBuilder("updateTvInfoView() - ").append(configItem);
		if (configItem != null) {
			tvInfoView.loadData(configItem);
		}
	}

	public final void setBitmapAspectRatio(AspectRatio aspectRatio) {
		tvInfoView.setBitmapAspectRatio(aspectRatio);
	}
}
