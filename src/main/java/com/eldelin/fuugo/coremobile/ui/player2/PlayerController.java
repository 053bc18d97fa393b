/*
 * Runs the playback bar: a seek bar, elapsed and duration labels, a play/pause button and a
 * view-mode button, all wired to a PlaybackControls listener. The listener supplies the position
 * (getIndex), the current video and the active state, and it receives prepare, setMuted and
 * release. updateSeekBar picks one of three modes from the video's QualityUrl and playback
 * position: VOD, live DVR, or hidden. VOD mode starts a SeekBarUpdater that polls the listener
 * each second until the handler is cleared. Live DVR labels show the distance from the live end.
 * setPlayerControllerListener has to run before any click or seek callback, because those
 * callbacks call the listener without checking it.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

import com.eldelin.fuugo.coremobile.R;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.PlayerParam.SeekType;
import com.eldelin.fuugo.player.model.PlaybackPosition;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.TimeFormat;

public class PlayerController extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * The two setSeekBar methods check this for null. The click handlers, the seek callbacks and
     * SeekBarUpdater use it directly.
     */
    private PlaybackControls listener;
    SeekBar seekBar;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. SeekBarUpdater skips its progress
     * update meanwhile, so the thumb is not pulled away from a drag.
     */
    boolean userTracking = false;
    /**
     * While false, neither setSeekBarForVod nor setSeekBarForLiveDvr changes anything.
     */
    boolean seekBarEnabled = true;
    private TextView durationText;
    private View textSeparator;
    private TextView elapsedTimeText;
    /**
     * Used as the seek bar maximum for a VOD whose QualityUrl carries no params.
     */
    private long nativeDuration = 0;
    private ImageButton playPauseButton;
    private ImageButton viewModeButton;
    private boolean paused = false;

    // THREAD HANDLING
    private Handler handler = new Handler();
    /**
     * Set true by both seek bar modes and by the BACKEND and NATIVE branches; set false when the
     * bar is hidden.
     */
    boolean seekable = false;

    public PlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        seekBar = (SeekBar) findViewById(R.id.player_control_seek_bar2);
        seekBar.setOnSeekBarChangeListener(this);

        durationText = (TextView) findViewById(R.id.player_control_duration);
        textSeparator = findViewById(R.id.player_control_text_separator);
        elapsedTimeText = (TextView) findViewById(R.id.player_control_elapsed_time);

        playPauseButton = (ImageButton) findViewById(R.id.player_control_toggle_play_pause_button);
        // Flips paused, swaps the icon to match, and passes the new paused state to
        // listener.setMuted.
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                paused = !paused;

                if (playPauseButton != null) {
                    if (paused) {
                        playPauseButton.setImageResource(R.drawable.icon_play);
                    } else {
                        playPauseButton.setImageResource(R.drawable.icon_pause);
                    }
                }

                listener.setMuted(paused);
            }
        });

        viewModeButton = (ImageButton) findViewById(R.id.player_control_toggle_view_mode_button);
        // The view-mode button only calls listener.release; setFullScreen and setDetailScreen
        // change its icon.
        viewModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                listener.release();
            }
        });
    }

    // /////////////////
    // CUSTOM CALL ///
    // ///////////////
    public void setPlayerControllerListener(PlaybackControls listener) {
        this.listener = listener;
    }

    public void setNativeDuration(long nativeDuration) {
        this.nativeDuration = nativeDuration;
    }

    /**
     * A seekable param means live DVR over param.duration. Otherwise BACKEND or NATIVE seek types
     * give VOD over param.duration, and NOT_SEEKABLE hides the bar. Without params, a live
     * position hides the bar and anything else is VOD over nativeDuration, so setNativeDuration
     * must be called first. A null video changes nothing. The BACKEND and NATIVE branches set
     * seekable even when seekBarEnabled is false.
     */
    public final void updateSeekBar(Video media) {
        if (media != null) {
            new StringBuilder("updateSeekBar() - ").append(media);
            // Simplify Variable
            PlaybackPosition startOver = media.getPlaybackPosition();
            QualityUrl qualityUrl = media.getQualityUrl();

            if (qualityUrl.hasParam()) {
                if (qualityUrl.param.seekable) {
                    setSeekBarForLiveDvr(qualityUrl.param.duration);
                }
                else {
                    PlayerParam param = qualityUrl.param;
                    new StringBuilder("configureBackEndSeeking() - ").append(param);
                    if (param.seekType == SeekType.BACKEND) {
                        setSeekBarForVod(param.duration);
                        seekable = true;

                    } else if (param.seekType == SeekType.NATIVE) {
                        setSeekBarForVod(param.duration);
                        seekable = true;

                    } else if (param.seekType == SeekType.NOT_SEEKABLE) {
                        seekable = false;
                        setSeekBarVisible(false);
                    }
                }
            } else {
                if (startOver.isLive()) {
                    seekable = false;
                    setSeekBarVisible(false);

                } else {
                    setSeekBarForVod(nativeDuration);
                }
            }
        }
    }

    /**
     * Make the SeekBar visible or invisible.
     *
     * @param visible TRUE to show the SeekBar, FALSE to hide the SeekBar.
     */
    private void setSeekBarVisible(boolean visible) {
        // Rewind and fast-forward are optional in the layout, and they are toggled only when both
        // are found.
        View panel = findViewById(R.id.player_control_time_text_panel);
        View rewindButton = findViewById(R.id.player_control_rewind_button);
        View fastForwardButton = findViewById(R.id.player_control_fast_forward_button);

        if (visible) {
            seekBar.setVisibility(View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
            if (rewindButton != null && fastForwardButton != null) {
                rewindButton.setVisibility(View.VISIBLE);
                fastForwardButton.setVisibility(View.VISIBLE);
            }
        } else {
            seekBar.setVisibility(View.GONE);
            panel.setVisibility(View.GONE);
            if (rewindButton != null && fastForwardButton != null) {
                rewindButton.setVisibility(View.GONE);
                fastForwardButton.setVisibility(View.GONE);
            }
        }
    }

    private void setSeekBarForVod(long duration) {
        if (seekBarEnabled) {
            setSeekBarVisible(true);

            elapsedTimeText.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.spacer_large));

            // Setup Duration Text Visibility and Animation
            if (duration > 0) {
                // The duration label fades in only when it was hidden before, so repeated calls do
                // not restart the animation.
                durationText.setText(TimeFormat.format(duration));
                if (durationText.getVisibility() == View.INVISIBLE || durationText.getVisibility() == View.GONE) {
                    durationText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                    durationText.setVisibility(View.VISIBLE);
                    textSeparator.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a positive duration, the label keeps the same placeholder that
                // resetSeekBar uses, hidden, and the separator goes away.
                durationText.setText("XX:XX:XX");
                durationText.setVisibility(View.INVISIBLE);
                textSeparator.setVisibility(View.GONE);
            }

            // Setup SeekBar
            seekBar.setMax((int) duration);

            // Restore the current position
            int position = 0;
            // The position is restored only when the listener exists and reports more than 0;
            // otherwise the bar keeps its progress.
            if (listener != null) {
                position = listener.getIndex();
            }

            if (position > 0) {
                seekBar.setProgress(position);
            }

            // Update the position every second.
            handler.removeCallbacksAndMessages(null);
            // Clearing the handler first leaves a single SeekBarUpdater chain, even when this runs
            // again for a new video.
            handler.postDelayed(new SeekBarUpdater(), 1000);

            seekable = true;
        }
    }

    /**
     * Set the SeekBar into a Live Mode. Display the LIVE INDEXING
     * (Number of second before now).
     *
     * @param duration the duration of the live window
     */
    private void setSeekBarForLiveDvr(long duration) {
        if (seekBarEnabled == true && listener != null) {
            new StringBuilder("setSeekBarForLiveDvr() - progress: ").append(listener.getIndex());

            setSeekBarVisible(true);

            // Setup Duration
            durationText.setVisibility(View.GONE);
            textSeparator.setVisibility(View.GONE);

            // Setup Elapsed Bar
            elapsedTimeText.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.button_min_width));
            elapsedTimeText.setGravity(Gravity.CENTER_HORIZONTAL);

            // Position
            int position = listener.getIndex();
            // Distance from the live end. With duration 3600 and position 3000 the label shows 600
            // "ago"; with position 3600 it is 0 and shows the present-time text.
            int liveIndexing = ((int) duration) - position;

            elapsedTimeText.setVisibility(View.VISIBLE);
            elapsedTimeText.setText(getLiveTimeLabel(getContext(), liveIndexing));

            // Setup SeekBar Bar
            seekBar.setMax((int) duration);
            // The progress is set once here. Clearing the handler stops any VOD updater, so in
            // this mode the bar moves only when dragged or when updateSeekBar runs again.
            seekBar.setProgress(listener.getIndex());

            // Disable the SeekBarUpdater Handler.
            handler.removeCallbacksAndMessages(null);

            seekable = true;
        }
    }

    /**
     * A zero or negative distance reads as the present time; a positive one fills the time_ago
     * format with TimeFormat.format.
     */
    private static String getLiveTimeLabel(Context context, long liveIndexing) {
        if (liveIndexing > 0) {
            String format = context.getString(R.string.time_ago);
            return String.format(format, TimeFormat.format(liveIndexing));
        } else {
            return context.getString(R.string.present_time);
        }
    }

    // ///////////////////////////////
    // CALL BACK - SEEK BAR UPDATE //
    // /////////////////////////////
    private final class SeekBarUpdater implements Runnable {
        /**
         * Reposts itself every 1000 ms whatever happens, until the handler is cleared by
         * stopSeekBarUpdates, onDetachedFromWindow, live DVR mode or a new VOD setup. It copies
         * the listener's index only while playback is active, the bar is not key-focused and no
         * touch drag is in progress.
         */
        @Override
        public final void run() {
            // SeekBar Handling
            if (listener.isActive()) {
                if (!isSeekBarFocused()) {
                    if (!userTracking) {
                        int index = listener.getIndex();
                        seekBar.setProgress(index);
                    }
                }
            }
            handler.postDelayed(this, 1000);
        }
    }

    // ///////////////////////////
    // CALL BACK - SEEK BAR ////
    // /////////////////////////
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Update Elapsed Bar
        if (progress > 0 || fromUser) {
            // Update TimeLabel
            Video video = listener.getCurrentItem();
            // Labels update only for a positive progress or a user change, so resetSeekBar's
            // setProgress(0) leaves the placeholder in place. The current video decides between
            // VOD and live labels.
            if (video != null) {

                QualityUrl qualityUrl = video.getQualityUrl();
                boolean vod = true;
                if (qualityUrl.hasParam() && qualityUrl.param.seekable)
                {
                    vod = false;
                    // Live DVR shows the distance from the end: duration 3600 with progress 3000
                    // gives 600.
                    progress = ((int) qualityUrl.param.duration) - progress;
                }

                boolean renderAnimation;
                if (elapsedTimeText.getText() == "XX:XX:XX") {
                    renderAnimation = true;
                } else {
                    renderAnimation = false;
                }

                if (vod) {
                    elapsedTimeText.setText(TimeFormat.format(progress));
                } else {
                    elapsedTimeText.setText(getLiveTimeLabel(getContext(), progress));
                }

                // The elapsed label fades in when it moves from the placeholder to a first real
                // value.
                if (renderAnimation) {
                    elapsedTimeText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                    elapsedTimeText.setVisibility(View.VISIBLE);
                }
            }
        }

        // A key-driven move is applied at once through prepare. A touch drag waits for
        // onStopTrackingTouch, so a drag is not applied at every step.
        if (fromUser) {
            if (isSeekBarFocused()) {
                // The SeekBar is moved with the keys, apply the new position.
                listener.prepare();
            }
        }
    }

    /**
     * Determine if the SeekBar is currently focused and used.
     *
     * @return true if the SeekBar is currently used otherwise FALSE.
     */
    private boolean isSeekBarFocused() {
        // Focused outside touch mode, meaning the bar is being moved with keys rather than by
        // touch.
        return !seekBar.isInTouchMode() && seekBar.hasFocus();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        userTracking = true;
    }

    /**
     * Applies the current position once the user releases the SeekBar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A key-focused bar already called prepare in onProgressChanged, so it is only called here
        // for touch.
        userTracking = false;
        if (!isSeekBarFocused()) {
            listener.prepare();
        }
    }

    /**
     * Returns a fraction, not a percentage: progress 1800 of max 3600 gives 0.5. After
     * resetSeekBar both values are 0, and 0.0 / 0.0 is NaN in Java.
     */
    public double getCurrentPositionFromSeekBarAsPercentage() {
        double max = seekBar.getMax();
        double progress = seekBar.getProgress();
        return progress / max;
    }

    public final int getSeekProgress(Video video) {
        QualityUrl qualityUrl = video.getQualityUrl();
        // Live DVR returns the distance from the live end, so max 3600 with progress 3000 gives
        // 600; otherwise it returns the plain progress.
        if (qualityUrl.hasParam() && qualityUrl.param.seekable)
        {
            return seekBar.getMax() - seekBar.getProgress();
        } else
        {
            return seekBar.getProgress();
        }
    }

    /**
     * Stops the SeekBarUpdater chain without touching the bar or its labels.
     */
    public final void stopSeekBarUpdates() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The screen is gone: ends the SeekBarUpdater, which would otherwise repost itself for ever.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    // //////////////////
    // VIEW CHANGE ////
    // ////////////////
    public void setFullScreen() {
        viewModeButton.setImageResource(R.drawable.icon_minimize);
    }

    public void setDetailScreen() {
        viewModeButton.setImageResource(R.drawable.icon_maximize);
    }

    /**
     * Puts the bar and labels back to the placeholder state that setSeekBarForVod and
     * onProgressChanged look for; it does not stop the updater.
     */
    public final void resetSeekBar() {
        seekBar.setProgress(0);
        seekBar.setMax(0);
        elapsedTimeText.setText("XX:XX:XX");
        elapsedTimeText.setVisibility(View.INVISIBLE);
        durationText.setVisibility(View.INVISIBLE);
        textSeparator.setVisibility(View.GONE);
    }

    /**
     * The last duration given to either seek bar mode, cast to int, or 0 after resetSeekBar.
     */
    public int getDuration() {
        return seekBar.getMax();
    }
}
