/*
 * Plays a video in a VideoPlayerView inside a fragment, and shows a loading screen, status text
 * and progress bar while the stream prepares, buffers or seeks. Preparation has two steps.
 * prepareVideo either calls its listener at once or keeps it in pendingCallback while an earlier
 * video is still preparing. onUriResolved then posts a runnable that installs the info, prepared,
 * completion and error listeners before it hands the URI to the view. The preparing flag, the
 * errors list and autoRestartCount are shared by those listeners and startPlayback, and onPause
 * and onStop drop posted work and detach the listeners.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.MobileApplication;
import com.eldelin.fuugo.coremobile.PlayerActivity2;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.GestureListeners;
import com.eldelin.fuugo.coremobile.ui.VideoPlayerView;
import com.eldelin.fuugo.core.account.PlayTracker;
import com.eldelin.fuugo.core.ui.dialogs.ErrorDialog;
import com.eldelin.fuugo.core.ui.dialogs.ErrorDialogListener;
import com.eldelin.fuugo.player.model.PlaybackCallback;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.Error;

import java.util.Locale;
import java.util.Vector;

public class MediaPlayerFragment
        extends BasePlayerFragment
        implements MediaPlayer.OnSeekCompleteListener, VideoPlayerView.DurationListener {

    private static final String TAG = "MediaPlayerFragment";

    VideoPlayerView videoView;
    TextView statusText;
    View loadingScreen;
    View progressBar;

    /**
     * Runs the URI setup, the pending-listener hand-off and the progress ticks on the thread that
     * created the fragment; onPause and onStop clear everything queued on it.
     */
    Handler playbackHandler = new Handler();

    /**
     * Only one listener can wait at a time; a second prepareVideo call during preparation replaces
     * the first.
     */
    PlaybackReadyListener pendingCallback = null;
    /**
     * Set when the listener setup runs. Cleared on prepared, timeout, error or pause, and in TV
     * mode on stop.
     */
    boolean preparing = false;

    // playback position at which the stream was restarted
    private long seekOffset = 0;

    public static MediaPlayerFragment newInstance() {
        return new MediaPlayerFragment();
    }

    @Override
    public String toString() {
        // Used in log lines, so each instance is told apart by its identity hash and current
        // video.
        return "MediaPlayerFragment@" + Integer.toHexString(hashCode()) + ", " + currentVideo;
    }

    public MediaPlayerFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() - " + this);

        // TV mode picks its own layout, but both layouts must contain every view id looked up
        // below.
        View root =
                MobileApplication.isTvMode(getActivity())
                ? inflater.inflate(R.layout.fragment_media_player_tv, container, false)
                : inflater.inflate(R.layout.fragment_media_player2, container, false);

        videoView = (VideoPlayerView) root.findViewById(R.id.video_frame_videoview);
        videoView.setFocusable(false);
        videoView.setGestureListener(GestureListeners.<MediaPlayerFragment>create(this));

        statusText = (TextView) root.findViewById(R.id.video_frame_textview);

        progressBar = root.findViewById(R.id.video_player_progressbar);
        loadingScreen = root.findViewById(R.id.video_player_loading_screen_root);

        videoView.setOnSeekCompleteListener(this);
        videoView.setEventListener(this);

        // The ticker exists only when play tracking is enabled; later code checks it for null
        // before posting it.
        if (PlayTracker.isEnabled()) {
            progressTicker = new ProgressReporter();
        }

        // State is restored only when the bundle holds the restore flag, and then the saved
        // position is read with it.
        if (savedInstanceState != null && savedInstanceState.containsKey("restore-playback")) {
            restorePlayback = savedInstanceState.getBoolean("restore-playback");
            savedPosition = savedInstanceState.getInt("position");
            Log.i(TAG, "... restore: " + restorePlayback);
            Log.i(TAG, "... position: " + savedPosition);
        }

        return root;
    }

    /**
     * When nothing is preparing, the listener is called synchronously with the given video.
     * Otherwise it is parked and later called with currentVideo, which may differ from the video
     * passed here.
     */
    @Override
    protected final void prepareVideo(Video video, PlaybackReadyListener listener) {
        if (!preparing) {
            listener.onReadyToPlay(video);
        }
        else {
            // we were already preparing a video. So we want a callback to inform us when
            // we can play the new one
            pendingCallback = listener;
        }
    }

    @Override
    public void play(Video video) {
        super.play(video);
        loadingScreen.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onVideoStarted() {
        super.onVideoStarted();
        loadingScreen.setVisibility(View.GONE);
    }

    /**
     * Clears any earlier status and shows the loading screen before playback restarts from a
     * non-automatic start.
     */
    @Override
    public final void onVideoPrepared(Video video) {
        super.onVideoPrepared(video);
        statusText.setText("");
        loadingScreen.setVisibility(View.VISIBLE);
        startPlayback(video, false);
    }

    /**
     * Shared by a fresh start and an error restart; only a fresh start clears the error list and
     * the restart count.
     */
    private void startPlayback(final Video video, boolean autoRestart) {
        Log.d(TAG, "startPlayback() - " + video + ", auto restart: " + autoRestart);

        if (autoRestart) {
            autoRestartCount++;
        } else {
            resetRetries();
        }

        statusText.setText("");

        // The old player is released before the playlist listener is told and playback is resumed.
        videoView.releasePlayer();

        playerCallback.onItemLoaded(video);

        continueWatching();

        resumePlayback(video);
    }

    /**
     * Callbacks for a video that is no longer current are dropped; the check compares references,
     * not equality. An empty URI string skips playback and reports a "No url" error instead.
     */
    @Override
    public final void onUriResolved(final Video video, final Uri uri, final PlaybackCallback callback) {

        Log.i(TAG, "onUriResolved() - " + video + ", " + uri.toString() + ", seek offset: 0");

        if (video != this.currentVideo) {
            Log.w(TAG, "... was cancelled by user. Current Video is: " + this.currentVideo);
            return;
        }

        if (!uri.toString().isEmpty()) {
            castVideo(video, uri);
            seekOffset = 0;

            // Setup is posted, so it runs after this call returns and is discarded if onPause or
            // onStop clear the handler first.
            playbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    // The request result is only logged; preparation goes on whether or not focus
                    // is granted.
                    int result = am.requestAudioFocus(MediaPlayerFragment.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.d(TAG, "requestAudioFocus() - granted - " + MediaPlayerFragment.this);
                    }
                    Log.i(TAG, "setListenersAndStartPreparing() - " + video);

                    // Set before the prepare listener is installed so that a prepareVideo call
                    // made in the meantime parks its listener.
                    preparing = true;

                    // From API 17, the first rendered frame marks the start and also resets the
                    // retry state. Buffering start and end toggle the loading screen and the
                    // analytics buffering tracker. Returning false leaves the info unconsumed.
                    videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    // hide the loading screen once rendering starts
                                    loadingScreen.setVisibility(View.GONE);
                                    if (callback != null) {
                                        callback.onReady();
                                    }
                                    resumeAfterStart();
                                    resetRetries();
                                }
                            }

                            switch (what) {
                                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    statusText.setText(getString(R.string.buffering));
                                    loadingScreen.setVisibility(View.VISIBLE);
                                    analytics.tracker.requestBuffering();
                                    break;
                                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    loadingScreen.setVisibility(View.GONE);
                                    analytics.tracker.bufferingController.stopBuffering();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });

                    // Clears preparing first. With no parked listener it starts the player,
                    // reports the duration and restarts the progress ticker. With a parked
                    // listener the prepared video is not started, and the listener is called on a
                    // later handler turn and then cleared.
                    videoView.setOnPreparedListener(new VideoPlayerView.PrepareListener() {
                        @Override
                        public final void onPrepared(MediaPlayer mediaPlayer) {
                            preparing = false;
                            if (pendingCallback == null) {
                                // no pending listener: proceed with initialization
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    // older APIs don't report the rendering start, so hide
                                    // the loading screen here
                                    loadingScreen.setVisibility(View.GONE);
                                    if (callback != null) {
                                        callback.onReady();
                                    }
                                    resumeAfterStart();
                                }
                                videoView.start();
                                setDuration(videoView.getDuration());
                                if (progressTicker != null) {
                                    // Removing before posting keeps a single ticker chain running,
                                    // because each tick reposts itself.
                                    playbackHandler.removeCallbacks(progressTicker);
                                    playbackHandler.postDelayed(progressTicker, 5000L);
                                }
                            }
                            else {
                                playbackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // hand the current video to the pending listener
                                        pendingCallback.onReadyToPlay(currentVideo);
                                        pendingCallback = null;
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onPrepareTimeout() {
                            // Clears preparing and releases the player, then shows a timeout
                            // status. On TV a dialog is shown only when no fragment with the
                            // horizontal EPG tag is present.
                            preparing = false;
                            stopVideo();
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setText(getString(R.string.timeout));

                            // on TVs show an error dialog unless the horizontal EPG is displayed
                            if (MobileApplication.isTvMode(getActivity())) {
                                final String DIALOG_TAG = "com.eldelin.fuugo.core.tag.epg.horizontal";

                                if (getFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
                                    ErrorDialog dialog = ErrorDialog.newErrorDialog(
                                            new Error(getResources().getString(R.string.unable_to_play),
                                                    getResources().getString(R.string.channel_unavailable),
                                                    "MediaPlayer timed out",
                                                    3029));
                                    dialog.show(getFragmentManager(), "com.eldelin.fuugo.core.tag.error.dialog");
                                    // The listener is set after show(), so it must be in place
                                    // before the user can confirm.
                                    dialog.listener = new ErrorDialogListener() {
                                        @Override
                                        public void onConfirm() {
                                            // The channel selector opens only when the video is a
                                            // live stream.
                                            if (currentVideo.getPlaybackPosition().isLive()) {
                                                ((PlayerActivity2)getActivity()).onShowChannelSelectorClick(null);
                                                ((PlayerActivity2)getActivity()).removeFragment("com.eldelin.fuugo.core.tag.error.dialog");
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            // nothing to do
                                        }
                                    };
                                }
                            }
                        }
                    });

                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // The callback is told first, and then the playlist advances for any
                            // non-live video.
                            if (callback != null) {
                                callback.onCompleted();
                            }
                            // Advances automatically unless this was a live stream.
                            if (!currentVideo.getPlaybackPosition().isLive()) {
                                playerCallback.playNextItem();
                            }
                        }
                    });

                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Builds a description with one line from the what code, one line from
                            // the extra code and, when a resolver exists, a resolver line that
                            // also goes to the analytics session. Server died, I/O or time-out
                            // extras, and -38 are reported as bad connectivity; anything else is
                            // reported as malformed data. For example, what MEDIA_ERROR_UNKNOWN
                            // with extra MEDIA_ERROR_IO gives "[MediaPlayer] Unknown error" and
                            // "[UNHANDLED] -1004", with the connectivity reason.
                            Log.e(TAG, "onError() - what: " + what + ", extra: " + extra);

                            preparing = false;

                            String description = "";
                            switch (what) {
                                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                    description = "[MediaPlayer] Unknown error";
                                    break;
                                default:
                                    description = "[MediaPlayer] " + what;
                                    break;
                            }
                            description += "\n";

                            switch (extra) {
                                case Integer.MIN_VALUE:
                                    description += "[UNKNOWN] This is most probably caused by illegal video encoding or too big video: " + extra;
                                    break;
                                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                    description += "[MALFORMED] Bitstream is not conforming to the related coding standard or file spec.";
                                    break;
                                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                    description += "[UNSUPPORTED] Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
                                    break;
                                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                    description += "[INVALID] Unable to play video: not valid for progressive playback.";
                                    break;
                                default:
                                    description += "[UNHANDLED] " + extra;
                                    break;
                            }

                            if (mediaResolver != null) {
                                // the listener adds its own description of the error
                                String listenerDescription = "\n" + "[" + mediaResolver.getTitle().toUpperCase(Locale.getDefault()) + "] " + mediaResolver.getTimeLabel(what, extra);
                                if (analyticsSession != null) {
                                    analyticsSession.onError(listenerDescription);
                                }
                                description += listenerDescription;
                            }

                            // -38: invalid operation
                            Error err = new Error(getString(R.string.unable_to_play),
                                    what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT || extra == MediaPlayer.MEDIA_ERROR_IO || what == -38
                                            ? videoView.getContext().getString(R.string.error_reason_bad_connectivity)
                                            : videoView.getContext().getString(R.string.error_reason_malformed_data),
                                    description,
                                    3007);

                            Log.i(TAG, "... new Error generated: " + err);

                            // add to error list for display later on
                            errors.add(err);

                            // On a restart the errors gathered so far are kept. Otherwise the
                            // whole list is shown and then cleared.
                            if (canAutoRestart(what, extra)) {
                                Log.i(TAG, "restart() - " + (autoRestartCount + 1) + "/0");
                                startPlayback(currentVideo, true);
                            } else {
                                loadingScreen.setVisibility(View.GONE);
                                messenger.showErrors(getResources().getString(R.string.unable_to_play),
                                    getResources().getString(R.string.too_many_errors),
                                    errors);
                                resetRetries();
                            }

                            // For this extra the player is released only if it is still playing,
                            // and the error listener is removed, so later errors from it go
                            // unreported.
                            if (extra == Integer.MIN_VALUE) {
                                // release the player and stop listening for further errors
                                if (videoView.isPlaying()) {
                                    videoView.releasePlayer();
                                }
                                videoView.setOnErrorListener(null);
                            }

                            // Returning true reports the error as handled.
                            return true;
                        }
                    });

                    videoView.setVideoURI(uri);
                    loadingScreen.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            errors.add(new Error("No url", 3032));
            messenger.showErrors(getResources().getString(R.string.unable_to_play), "No url for " + video.getPlaybackPosition().getTitle(), errors);
            loadingScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only while autoRestartCount is below zero and the error is one of the kinds
     * classed as bad connectivity above.
     */
    private boolean canAutoRestart(int what, int extra) {
        Log.d(TAG, "canAutoRestart() - count: " + autoRestartCount + ", max: 0");
        return autoRestartCount < 0
                && (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT || extra == MediaPlayer.MEDIA_ERROR_IO || what == -38);
    }

    @Override
    public final void stopVideo() {
        videoView.releasePlayer();
        loadingScreen.setVisibility(View.GONE);
    }

    /**
     * Called on a fresh start, on the first rendered frame and after errors are shown, so the list
     * holds only errors since the last good start.
     */
    private void resetRetries() {
        autoRestartCount = 0;
        errors.clear();
    }

    /**
     * Toggles playback from the player's current state and tells analytics which way it went.
     */
    @Override
    protected final void bindPlayerLayout() {
        if (videoView.isPlaying()) {
            analytics.tracker.onPause();
            videoView.pause();
        } else {
            analytics.tracker.onResume();
            videoView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "onStop() - " + this);

        // Catching the NullPointerException lets the cleanup below run even when analytics is not
        // ready.
        try {
            analytics.tracker.onStop();
        } catch (NullPointerException npe) {
            // analytics may not be initialized yet
        }

        // Passing null removes every queued runnable, including the progress ticker and any URI
        // setup not yet run.
        playbackHandler.removeCallbacksAndMessages(null);

        // cleanup tasks before this instance is pushed to background
        videoView.stopPlayback();
        // Detaching the listeners stops callbacks from the stopped player from reaching this
        // fragment.
        videoView.setOnErrorListener(null);
        videoView.setOnPreparedListener(null);
        videoView.setOnInfoListener(null);
        videoView.setOnCompletionListener(null);

        if (MobileApplication.isTvMode(getActivity())) {
            preparing = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume() - " + this);

        // Reopens the video in the view after onPause or onStop stopped it.
        videoView.openVideo();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause() - " + this);

        // Queued work is dropped first so that no posted setup reinstalls listeners after they are
        // cleared below.
        playbackHandler.removeCallbacksAndMessages(null);

        // In TV mode the channel selector is removed, and a video still preparing is also stopped.
        if (MobileApplication.isTvMode(getActivity())) {
            ((PlayerActivity2)getActivity()).removeFragment("com.eldelin.fuugo.core.tag.channel.selector.2");

            if (preparing) {
                stopVideo();
                preparing = false;
                videoView.stopPlayback();
                videoView.setOnErrorListener(null);
                videoView.setOnPreparedListener(null);
                videoView.setOnInfoListener(null);
                videoView.setOnCompletionListener(null);
            }
        }

        // Runs in every mode, so after pause the player is stopped, detached and not preparing.
        videoView.stopPlayback();
        videoView.setOnErrorListener(null);
        videoView.setOnPreparedListener(null);
        videoView.setOnInfoListener(null);
        videoView.setOnCompletionListener(null);
        preparing = false;
    }

    /**
     * Posted like the URI setup. It swaps in an error listener that only clears preparing and
     * swallows the error, then shows the message.
     */
    @Override
    public final void onResolveError(final Video video, final int errorCode, final String title, final String message) {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        preparing = false;
                        return true;
                    }
                });
                preparing = false;
                messenger.showError(message);
            }
        });
    }

    /**
     * Every 5 seconds it records a play event for the current quality URL if the position moved
     * since the last tick and is not zero. For example, positions 0, 5000 and 5000 record only on
     * the second tick. It always reposts itself, so only removing handler callbacks ends it.
     */
    private final class ProgressReporter implements Runnable {
        /**
         * Starts at -1 so the first tick at any nonzero position counts as movement.
         */
        private int lastPosition = -1;
        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            if (currentVideo != null && lastPosition != currentPosition && currentPosition != 0) {
                PlayTracker.getInstance().addPlayEvent(currentVideo.getQualityUrl().url);
            }
            lastPosition = currentPosition;
            playbackHandler.postDelayed(this, 5000L);
        }
    }

    ProgressReporter progressTicker = null;
    /**
     * Incremented only by automatic restarts and reset to zero by resetRetries.
     */
    int autoRestartCount = 0;
    /**
     * Gathers errors across restarts until resetRetries clears them; it is passed whole to the
     * error display.
     */
    Vector<Error> errors = new Vector<Error>();

    /**
     * Releases the player and stores the new position as the seek offset used by
     * getControlsOffset. The loading views are shown until the stream is started again.
     */
    @Override
    protected final void onPositionChanged(long position) {
        Log.d(TAG, "... MediaPlayer position: " + videoView.getCurrentPosition());
        loadingScreen.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("");
        videoView.releasePlayer();
        seekOffset = position;
    }

    /**
     * Pauses before seeking; onSeekComplete hides the loading screen and starts the player again.
     */
    @Override
    protected final void onSeekRequested(long timeMsec) {
        loadingScreen.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("");
        videoView.pause();
        videoView.seekTo((int)timeMsec);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        loadingScreen.setVisibility(View.GONE);
        videoView.start();
    }

    /**
     * With no current video, or no player parameters, it returns the raw player position. A
     * seekable stream gives its duration minus the seek offset, for example 600000 − 120000 =
     * 480000. A native-seek stream, or release 4.4.4 on KitKat, gives the raw position. Any other
     * stream adds the offset, for example 15000 + 60000 = 75000.
     */
    @Override
    protected final int getControlsOffset() {
        if (currentVideo != null) {
            QualityUrl quality = currentVideo.getQualityUrl();
            if (quality.hasParam()) {
                return quality.param.seekable
                        ? (int)quality.param.duration - (int)seekOffset
                        : (quality.param.seekType == PlayerParam.SeekType.NATIVE)
                            ? videoView.getCurrentPosition()
                            : (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.equals("4.4.4"))
                                ? videoView.getCurrentPosition()

                                : videoView.getCurrentPosition() + (int)seekOffset;
            }
        }
        return videoView.getCurrentPosition();
    }

    @Override
    protected final boolean isVideoAvailable() {
        return videoView.isPlaying();
    }

    @Override
    public final void onDurationChanged(long duration) {
        setDuration(duration);
    }

    /**
     * Volume is set to 35 while ducking and 100 otherwise, on the view's own scale.
     */
    @Override
    protected final void onAudioDucking(boolean ducking) {
        if (ducking) {
            videoView.setVolume(35);
        } else {
            videoView.setVolume(100);
        }
    }
}
