/*
 * Base player screen that binds the host activity's player_control view to host callbacks and to
 * hooks that subclasses override. The host activity must implement PlayerFragmentCallback and
 * Messenger, and may also implement AgeGate and ChromeCaster. The control listener turns play,
 * seek and queue requests into onPlaylistChanged, onSeekRequested and onSeekPosition. A protected
 * item may first go through the host's age verification. State is shared between the listener
 * callbacks, the lifecycle methods and the subclass: currentVideo, the playlist, the section, the
 * restore position and the one-shot skipAgeCheck flag. setPlayerSettings must arrive before
 * onActivityCreated for its visibility rules to be applied.
 */
package com.eldelin.fuugo.coremobile.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.content.model.pages.SectionBase;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.ActivityRouter;
import com.eldelin.fuugo.coremobile.MobileApplication;
import com.eldelin.fuugo.coremobile.PlayerActivity2;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.GestureListeners;
import com.eldelin.fuugo.coremobile.ui.channelselector.ProgramInfoDialog;
import com.eldelin.fuugo.coremobile.ui.host.Messenger;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Base player screen. Playback UI appears only once the fragment is started and startWhenReady
 * has supplied the data. Curtain options apply only once both the view and the options exist.
 * Subclasses supply startPlayback, onPlaybackEnd and onPlaylistChanged.
 */
@Deprecated
abstract public class PlayerFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, GestureListeners.SingleTapListener, PlayerView {

    /**
     * The playlist, replaced whole by startWhenReady and updateViews. Lookups in it match videos
     * by id.
     */
    private Vector<Video> videos = new Vector<Video>();
    /**
     * Set by startWhenReady, updateViews, restartPlayer and removeMediaItem. findCurrentIndex,
     * queueVideoAt and setMediaItem read it without a null check, so it must be set before they
     * run.
     */
    protected Video currentVideo = null;
    /**
     * Source of item metadata for the program dialog. It is passed to startPlayback cast to
     * SectionBase.
     */
    Section section = null;

    /**
     * Looked up from the activity in onActivityCreated. Any method that uses it needs that step to
     * have run first.
     */
    PlayerControl playerControl;
    /**
     * Resized by setProgress and set back to match-parent by resetResizerLayout.
     */
    View resizerView;
    protected Messenger messenger;

    /**
     * Set by setSeekable. While it is false, onControlsHidden does nothing.
     */
    private boolean showEnabled = true;

    /**
     * viewCreated, dataReady and curtainApplied together gate isPlayable, and curtainApplied makes
     * the curtain set-up happen at most once.
     */
    private boolean viewCreated = false;
    private boolean dataReady = false;
    private boolean curtainApplied = false;

    /**
     * Read in onActivityCreated only when non-null, and read without a check by
     * resetResizerLayout.
     */
    private PlayerSettings playbackConfig = null;
    /**
     * Also read by playNext, where a null value blocks auto-advance.
     */
    private PlayerOptions curtainParams = null;

    /**
     * Derived from config.muted in onActivityCreated.
     */
    protected boolean hasEpg = false;

    /**
     * started (onStart) and readyToStart (startWhenReady) must both be true before showPlayerUi
     * runs.
     */
    private boolean started = false;
    private boolean readyToStart = false;
    /**
     * Set by setLoading. When false, showPlayerUi refreshes the controls without calling
     * startPlayback.
     */
    private boolean loadOnStart = true;
    protected boolean restorePlayback = false;
    /**
     * Filled from the saved seek-bar position in restoreState, or from restartPlayer.
     * seekToLastKnownPosition consumes it and resets it to zero.
     */
    private int restorePosition = 0;
    /**
     * Set by restartPlayer with a non-zero position. It is cleared at the end of every playVideoAt
     * and queueVideoAt, so it bypasses at most one check.
     */
    boolean skipAgeCheck = false;
    /**
     * Consumed by showPlayerUi only when the playlist has exactly one video.
     */
    public boolean showOnStart = false;

    /**
     * Created at most once, in onActivityCreated, and only when the tracker key resource is
     * non-empty.
     */
    protected com.caltelix.player.PlayerTrackerHub streamlyzer;
    com.caltelix.player.base.PlayerTracker streamlyzerSession;
    /**
     * The attached activity, cast in onAttach.
     */
    protected PlayerFragmentCallback callback;


    public PlayerFragment() {
    }


    /**
     * Wires the control view's selection and control listeners, applies playbackConfig if it was
     * set earlier, and marks the view as created so the curtain can be applied. It then hides the
     * overlay, finds the resizer and starts a tracker session if one is configured.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity host = getActivity();

        playerControl = (PlayerControl) getActivity().findViewById(R.id.player_control);

        playerControl.setMediaItemSelectionListener(new SectionView.MediaItemSelectionListener() {
            @Override
            public void onItemSelected(Item item) {
                // find the video for the selected item and make it the current one
                new StringBuilder().append("onSelected() - ").append(item);
                Video video = findVideo(item);
                // findVideo returns null when no video has the item's id, and that null is passed
                // on unchanged.
                callback.onVideoChanged(video);
                playerControl.setCurrentVideo(video);
            }
        });

        playerControl.setMediaItemFocusListener(new SectionView.MediaItemFocusListener() {
            @Override
            public void onItemFocused(Item item) {
            }
        });

        playerControl.setPlayerControlListener(new PlayerController2() {
            @Override
            public void play() {
                // A play request only notifies the subclass through onPlaylistChanged.
                onPlaylistChanged();
            }

            @Override
            public void pause() {
                // Hides the control overlay and disables the controls, then asks the host to show
                // its own controls.
                onControlsShown();
                callback.showControls();
            }

            @Override
            public void stop() {
                // While casting in REMOTE mode a stop does nothing here. Otherwise it hides the
                // overlay.
                if (getActivity() instanceof ChromeCaster
                        && ((ChromeCaster) getActivity()).getCastMode() == ChromeCaster.CastMode.REMOTE) {

                } else {
                    onControlsShown();
                }
            }

            @Override
            public void onEpgButtonClick() {
                onControlsShown();
                callback.onEpgButtonClick();
            }

            @Override
            public void playVideoAt(final Video video, final long position) {
                // The age check applies only when the host implements AgeGate, the requested video's
                // item is protected and the host says a check is required. The check reads
                // the requested video, not currentVideo.
                if (getActivity() instanceof AgeGate) {
                    if (video.getItem().isProtected()) {
                        final AgeGate activity = (AgeGate) getActivity();
                        if (activity.isAgeCheckRequired()) {
                            if (skipAgeCheck) {
                                onSeekRequested(video, position);
                            } else {
                                activity.verifyThenPlay(video, (int) position, new AgeVerificationCallback() {
                                    @Override
                                    public void onResult(AuthorizationResult result) {
                                        if (result == AuthorizationResult.AGE_VERIFICATION_PASS) {
                                            onSeekRequested(video, position);
                                        } else {
                                            activity.playAfterVerification(result, video, position);
                                        }
                                    }
                                });
                            }
                        } else {
                            onSeekRequested(video, position);
                        }
                    } else {
                        onSeekRequested(video, position);
                    }
                } else {
                    onSeekRequested(video, position);
                }
                // The flag is cleared right away in every branch, even while a verification
                // started above is still pending. Example: after restartPlayer(video, 30) on a
                // protected item that needs a check, this call seeks directly and the next call
                // goes through verifyThenPlay.
                skipAgeCheck = false;
            }

            @Override
            public void queueVideoAt(final Video video, final long position) {
                if (getActivity() instanceof AgeGate) {
                    // Unlike playVideoAt, this checks currentVideo's item for protection, while
                    // verifyThenPlay and playAfterVerification receive the requested video. After
                    // a pass only the position is sent to onSeekPosition.
                    if (currentVideo.getItem().isProtected()) {
                        final AgeGate activity = (AgeGate) getActivity();
                        if (activity.isAgeCheckRequired()) {
                            if (skipAgeCheck) {
                                onSeekPosition(position);
                            } else {
                                activity.verifyThenPlay(video, (int) position, new AgeVerificationCallback() {
                                    @Override
                                    public void onResult(AuthorizationResult result) {
                                        if (result == AuthorizationResult.AGE_VERIFICATION_PASS) {
                                            onSeekPosition(position);
                                        } else {
                                            activity.playAfterVerification(result, video, position);
                                        }
                                    }
                                });
                            }
                        } else {
                            onSeekPosition(position);
                        }
                    } else {
                        onSeekPosition(position);
                    }
                } else {
                    onSeekPosition(position);
                }
                skipAgeCheck = false;
            }

            @Override
            public int getPosition() {
                // Returns getTopOffset, which is 0 unless a subclass overrides it.
                return getTopOffset();
            }

            @Override
            public boolean isPlaying() {
                // Returns isCompactMode, which is false unless a subclass overrides it.
                return isCompactMode();
            }

            @Override
            public void showMessage(String message) {
                callback.showToast(message);
            }

            @Override
            public void showSubtitle(String message) {
                callback.showDialog(message);
            }

            @Override
            public void showNotice(String message) {
                callback.showSnackbar(message);
            }

            @Override
            public void setMediaItem(final Item item) {
                new StringBuilder().append("showMediaItemInfoDialog() - ").append(item);

                final ProgramInfoDialog dialog;
                // The clickable dialog with play, play-from-beginning and VOD buttons is built
                // only for scheduled items when the clickable-EPG resource flag is true. Every
                // other item gets the plain info dialog.
                if (item instanceof ScheduledItem && getResources().getBoolean(R.bool.cfg_clickable_epg_enabled)) {
                    ProgramInfoDialog.ProgramInfoArgs args = new ProgramInfoDialog.ProgramInfoArgs(item);
                    args.clickableEpgEnabled = true;
                    // The play-from-beginning window is the NDVR_BUFFER_SIZE metadata of
                    // currentVideo's item within section, defaulting to 0. This needs both section
                    // and currentVideo to be set and the item to be found.
                    args.playFromBeginningWindowMs = section.findItem(currentVideo.getId()).findPosition(Item.MetadataKey.NDVR_BUFFER_SIZE, 0);
                    dialog = ProgramInfoDialog.newInstance(args);

                    dialog.onPlayClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Play seeks the control to position 0.
                            playerControl.seekToPosition(0);
                        }
                    };

                    dialog.onPlayFromBeginningClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Seeks back by the time elapsed since the program started; see
                            // seekToStartOfProgram.
                            seekToStartOfProgram((ScheduledItem) item);
                        }
                    };

                    dialog.onPlayVodClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Opens the item in a new player activity through the cached page
                            // built by castMedia.
                            castMedia(item);
                        }
                    };

                } else {
                    dialog = ProgramInfoDialog.newInstance(new ProgramInfoDialog.ProgramInfoArgs(item));
                }
                dialog.show(getChildFragmentManager(), "com.eldelin.fuugo.core.tag.media.item.info");
            }

            @Override
            public void showError(Resource error) {
                callback.handleError(error);
            }

            @Override
            public void addMediaItem(Item item) {
                callback.onMediaItemSelected(item);
            }

            @Override
            public void removeMediaItem(Item item) {
                // Makes the item's video current, updates the control and notifies the subclass.
                // findVideo may give null when the id is absent.
                currentVideo = findVideo(item);
                playerControl.setCurrentVideo(currentVideo);
                onVideoSelected(currentVideo);
            }

            @Override
            public void setProgress(int width, int height) {
                // New layout params are set only when the width or height changes, so a repeated
                // report of the same size does not trigger a relayout.
                if (resizerView.getLayoutParams().width != width || resizerView.getLayoutParams().height != height) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    resizerView.setLayoutParams(params);
                }
            }
        });

        // Applied only if setPlayerSettings already ran. Settings that arrive later are stored but
        // do not change these views.
        if (playbackConfig != null) {
            if (playbackConfig.config.isEnabled()) {
                playerControl.curtain.setVisibility(View.VISIBLE);
            } else {
                playerControl.curtain.setVisibility(View.GONE);
            }
            playerControl.setVideoSelectorVisible(playbackConfig.config.isVisible());
            // When autoStart is not 1, seekBarEnabled is cleared as well. onControlsHidden later
            // reads that flag and skips the button and control panel animations.
            if (playbackConfig.config.autoStart == 1) {
                playerControl.buttonPanel.setVisibility(View.VISIBLE);
                playerControl.seekBarRoot.setVisibility(View.VISIBLE);
            } else {
                playerControl.seekBarEnabled = false;
                playerControl.buttonPanel.setVisibility(View.GONE);
                playerControl.seekBarRoot.setVisibility(View.GONE);
            }
            if (!playbackConfig.autoStart) {
                playerControl.viewModeButton.setVisibility(View.GONE);
            } else {
                playerControl.viewModeButton.setVisibility(View.VISIBLE);
            }
            if (!playbackConfig.controlsVisible) {
                playerControl.playPauseButton.setVisibility(View.GONE);
            } else {
                playerControl.playPauseButton.setVisibility(View.VISIBLE);
            }
            playerControl.setQualitySelectorVisible(playbackConfig.config.hd == 1);
            // The same repeat != 1 condition also decides whether resetResizerLayout restores full
            // size.
            playerControl.touchAreaReady = playbackConfig.config.repeat != 1;
            hasEpg = playbackConfig.config.muted == 1;
        }

        // Marks the view half of the curtain handshake, tries to apply the curtain, then starts
        // with the overlay hidden.
        viewCreated = true;
        isPlayable();
        playerControl.setVisibility(View.GONE);

        resizerView = host.findViewById(R.id.fragment_resizer);

        String streamlyzerUserKey = host.getResources().getString(R.string.streamlyzer_key);
        // The tracker is created only when none exists yet and the key resource is non-empty, so
        // recreating the activity does not attach a second one.
        if (streamlyzer == null && streamlyzerUserKey != null && streamlyzerUserKey.length() > 0) {

            streamlyzer = new com.caltelix.player.PlayerTrackerHub();
            streamlyzerSession = streamlyzer.tracker;
            streamlyzerSession.attach(getActivity());

            // The tracker's start time comes from the seek-bar position and its current time from
            // the control's duration.
            streamlyzerSession.setClock(new com.caltelix.player.base.PlayerTracker.Clock() {
                @Override
                public long getStartTime() {
                    return playerControl.getCurrentPositionFromSeekBarAsMillis();
                }

                @Override
                public long getCurrentTime() {
                    return playerControl.getDuration();
                }
            });

            streamlyzerSession.onLoadStart();
        }
    }

    // applies the curtain options once both the view and the options are available
    private void isPlayable() {
        if (!curtainApplied && viewCreated && dataReady) {
            curtainApplied = true;
            playerControl.setCurtainBuilderParams(curtainParams.curtainListeners, curtainParams.forced);
            // The EPG button is shown only when the options are locked.
            if (!curtainParams.locked) {
                playerControl.epgButton.setVisibility(View.GONE);
            } else {
                playerControl.epgButton.setVisibility(View.VISIBLE);
            }
        } else {
            new StringBuilder().append("... updated: ").append(curtainApplied);
            new StringBuilder().append("... can update: ").append(viewCreated);
            new StringBuilder().append("... should update: ").append(dataReady);
        }
    }

    @Override
    public final void setPlayerSettings(PlayerSettings config) {
        // Only stores the settings. onActivityCreated applies them, so they must be set before
        // that call.
        this.playbackConfig = config;
    }

    @Override
    public final void setPlayerOptions(PlayerOptions params) {
        // Calls after the curtain has been applied still replace curtainParams, which playNext
        // reads, but isPlayable does not apply them again.
        this.curtainParams = params;
        dataReady = true;
        isPlayable();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.callback = (PlayerFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlayerFragmentCallback");
        }

        try {
            this.messenger = (Messenger) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Messenger");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        restorePlayback = isSeekable();
        outState.putBoolean("restore-playback", restorePlayback);
        outState.putInt("position", playerControl.getCurrentPositionFromSeekBarAsMillis());
    }

    /**
     * For subclasses to call with the saved state. Fields change only when the restore-playback
     * key is present, so a null bundle or one without the key leaves the defaults.
     */
    protected final void restoreState(Bundle state) {
        if (state != null && state.containsKey("restore-playback")) {
            restorePlayback = state.getBoolean("restore-playback");
            restorePosition = state.getInt("position");
        }
    }


    @Override
    public final void startWhenReady(Section section, Video video, Vector<Video> videos) {
        new StringBuilder().append("startWhenReady() - ").append(video);
        this.currentVideo = video;
        this.section = section;
        this.videos = videos;
        readyToStart = true;
        if (started) showPlayerUi();
    }

    private void showPlayerUi() {
        // The section is cast to SectionBase for startPlayback.
        if (loadOnStart) startPlayback((SectionBase) section, currentVideo, videos);
        // With a single video the selector is hidden, and showOnStart, if set, shows the overlay
        // once and is then cleared.
        if (videos.size() == 1) {
            playerControl.setVideoSelectorVisible(false);
            if (showOnStart) {
                onControlsHidden();
                showOnStart = false;
            }
        }
        playerControl.setSection(section);
        playerControl.setVideos(videos);
        playerControl.setCurrentVideo(currentVideo);
        playerControl.updateTouchAreaSize();
        playerControl.videoSelector.updateItems();
        // Sets the control's current curtain to itself so the curtain view is refreshed.
        playerControl.setCurrentCurtain(playerControl.currentCurtain);
        // Focus moves to currentVideo's item only when the control has a section.
        if (playerControl.section != null) {
            playerControl.videoSelector.setFocusToItem(playerControl.section.findItem(playerControl.currentVideo.getId()));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Second half of the handshake with startWhenReady. Both flags must be true before
        // showPlayerUi runs.
        started = true;
        if (readyToStart) showPlayerUi();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Both flags are cleared, so after every stop a fresh startWhenReady is needed before the
        // UI is shown again.
        started = false;
        readyToStart = false;
        // Records seekability for a later restore and releases audio focus.
        restorePlayback = isSeekable();
        abandonAudioFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session exists only when a tracker was created in onActivityCreated.
        if (streamlyzerSession != null) {
            streamlyzerSession.release();
        }
    }

    /**
     * True only when there is a current video whose quality URL has a param with a seekType other
     * than NOT_SEEKABLE. A URL without a param counts as not seekable.
     */
    private boolean isSeekable() {
        boolean result = false;
        if (currentVideo != null) {
            QualityUrl url = currentVideo.getQualityUrl();
            if (url.hasParam() && url.param.seekType != PlayerParam.SeekType.NOT_SEEKABLE) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final Section getMediaSection() {
        return section;
    }

    protected void onVideoSelected(Video video) {
    }

    @Override
    public final void requestPlayback(int mediaItemId) {
        for (Video video : videos) {
            if (video.getId() == mediaItemId) {
                onVideoSelected(video);
                break;
            }
        }
    }

    @Override
    public final void onSingleTap() {
        onControlsHidden();
    }

    @Override
    public final void setSeekable(boolean enabled) {
        showEnabled = enabled;
    }

    @Override
    public final void onControlsHidden() {
        if (showEnabled && !isBuffering()) {
            playerControl.setCurrentVideo(currentVideo);
            playerControl.updateTouchAreaSize();
            Animation animation = AnimationUtils.loadAnimation(playerControl.getContext(), R.anim.fade_in);
            playerControl.videoSelector.playAnimation(animation);
            if (playerControl.seekBarEnabled) {
                playerControl.buttonPanel.startAnimation(animation);
                playerControl.controlPanel.startAnimation(animation);
            }

            playerControl.curtain.startAnimation(AnimationUtils.loadAnimation(playerControl.getContext(), R.anim.transition_in_from_right));

            playerControl.setVisibility(View.VISIBLE);

            callback.setControlsEnabled(true);

            playerControl.updateSeekBar(currentVideo);
        }
    }


    @Override
    public final void onControlsShown() {
        resetResizerLayout();
        playerControl.hideControls();
        callback.setControlsEnabled(false);
    }

    /**
     * Needs playbackConfig to be set. When config.repeat is 1 the resizer keeps its current size.
     */
    private void resetResizerLayout() {
        if (playbackConfig.config.repeat != 1) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = 0;
            resizerView.setLayoutParams(params);
        }
    }

    @Override
    public final boolean isBuffering() {
        return playerControl.getVisibility() == View.VISIBLE;
    }


    /**
     * Called from showPlayerUi only when loadOnStart is true.
     */
    protected abstract void startPlayback(SectionBase section, Video video, Vector<Video> videos);

    @Override
    public abstract void onPlaybackEnd();

    /**
     * The default does nothing, so play requests have no effect until a subclass overrides this.
     */
    protected void onSeekRequested(Video video, long position) {
        // override please
    }

    /**
     * The default does nothing, so queue requests have no effect until a subclass overrides this.
     */
    protected void onSeekPosition(long position) {
        // override please
    }

    protected int getTopOffset() {
        return 0;
    }

    protected boolean isCompactMode() {
        return false;
    }

    protected final Video findVideo(Item item) {
        // Linear search for the first video with the item's id. Returns null when there is none.
        Video result = null;
        for (Video video : videos) {
            if (video.getId() == item.getId()) {
                result = video;
                break;
            }
        }
        if (result == null) {
            new StringBuilder().append("findVideoByMediaItem() - WARNING - unable to find Video for: ").append(item)
                    .append(", videos: ").append(videos);
        }
        return result;
    }

    protected final void playNext() {
        // Advances only when the options are set and visible and the current video is not last.
        // Example: with 3 videos and the current one at index 1, index 2 is chosen. At index 2
        // nothing happens. If the current video is absent, index -1 + 1 chooses index 0.
        // currentVideo itself is not changed here.
        if (curtainParams != null && curtainParams.visible && findCurrentIndex() != videos.size() - 1) {
            int index;
            index = (findCurrentIndex() + 1);
            Video next = videos.get(index);
            callback.onVideoChanged(next);
            onVideoSelected(next);
        }
    }

    private int findCurrentIndex() {
        // Matches by id but then uses indexOf, which gives the position of the first element equal
        // to the match. Returns -1 when nothing matches. currentVideo must not be null.
        int index = -1;
        for (Video video : videos) {
            if (video.getId() == currentVideo.getId()) {
                index = videos.indexOf(video);
                break;
            }
        }
        return index;
    }

    @Override
    public final Fragment asFragment() {
        return this;
    }

    protected final void onVideoChanged() {
        // Reports the finished video to the host, then closes the tracker session and starts a new
        // one.
        callback.onVideoFinished(currentVideo);

        if (streamlyzerSession != null) {
            streamlyzerSession.onStop();
            streamlyzerSession.renewSession();
        }
    }

    protected final void refreshControlsVideo() {
        // Updates the seek bar only while the overlay is visible.
        if (isBuffering()) {
            playerControl.updateSeekBar(currentVideo);
        }
    }

    protected final void updateDuration(long millis) {
        // Values of zero or below are ignored. Example: with a NATIVE param, 120000 is stored in
        // param.duration. With any other seek type it is dropped. Without a param, 120000 goes to
        // setNativeDuration.
        if (currentVideo != null) {
            if (currentVideo.getQualityUrl().hasParam()) {
                PlayerParam param = currentVideo.getQualityUrl().param;
                if (param.seekType == PlayerParam.SeekType.NATIVE && millis > 0) {
                    param.duration = millis;
                    if (isBuffering()) {
                        playerControl.updateSeekBar(currentVideo);
                    }
                }
            } else {
                if (millis > 0) {
                    playerControl.setNativeDuration(millis);
                    if (isBuffering()) {
                        playerControl.updateSeekBar(currentVideo);
                    }
                }
            }
        }
    }

    protected abstract void onPlaylistChanged();

    @Override
    public final void setPlaylist(Vector<Video> items) {
    }


    protected final void requestVerification(AuthorizationResult error, Video item) {
        // Asks the host to play the item at position 0 after the given verification result.
        callback.playAfterVerification(error, item, 0);
    }

    @Override
    public final void onEpgButtonClick() {
        if (isBuffering()) {
            playerControl.updateCurtainMedia(currentVideo);
        }
    }

    private void castMedia(Item item) {
        // The player config is chosen for the clicked item and sent with the intent.
        PlayerConfig config = ActivityRouter.selectPlayerConfig(item);


        // drop the previously cached clickable EPG page
        MobileApplication application = (MobileApplication) getActivity().getApplication();
        // Removing the old page first keeps a single cache page. The same -11 is used as the page
        // key, as the section id and as both ids in the data address, so the new player resolves
        // the item from this page.
        application.activeHomeScreen.removePage(-11);
        // cache the clicked program in its own page so it can be addressed below
        application = (MobileApplication) getActivity().getApplication();
        Page page = new Page("clickable-epg-cache", -2, "-11");
        Section section = new Section(-11, "clickable-epg-cache");
        page.addSection(section);
        section.addItem(item);
        application.activeHomeScreen.addPage(page);

        DataAddress address = DataAddress.forContentItem(-11, -11, item.getId());
        Intent intent = new Intent(getActivity(), PlayerActivity2.class);
        intent.putExtra("com.eldelin.fuugo.core.extras.id.player.config", config);
        intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
        startActivity(intent);
    }

    private void seekToStartOfProgram(ScheduledItem item) {
        // delta is the milliseconds from the program start to now, cast to int for the seek.
        // Example: a start 10 minutes ago gives 600000. A start in the future gives a negative
        // delta.
        Date currentTime = Calendar.getInstance().getTime();
        Date startTime = item.getStartTime();

        long delta = currentTime.getTime() - startTime.getTime();
        new StringBuilder().append("seekToStartOfProgram() - ").append(item).append(" started ")
        .append(TimeFormat.format(delta)).append(" ago");
        playerControl.seekToPosition((int) delta);
    }

    protected final void seekToLastKnownPosition() {
        // Seeks to the stored position once and then zeroes it, so a second call seeks to 0.
        new StringBuilder().append("seekToLastKnownPosition() - ").append(currentVideo).append(", ").append(restorePosition);
        playerControl.setCurrentVideo(currentVideo);
        playerControl.seekToPosition(restorePosition);
        restorePosition = 0;
    }


    @Override
    public void deactivate() {
        stopPlayback();
        resetResizerLayout();
        playerControl.hideControls();
    }

    @Override
    public void activate() {
        onPlaybackEnd();
        if (playerControl != null) {
            onControlsHidden();
            playerControl.setCurrentVideo(currentVideo);
            refreshControlsVideo();
        }
    }

    @Override
    public final void updateViews(Video video, Vector<Video> videos) {
        this.currentVideo = video;
        this.videos = videos;
    }

    @Override
    public final void setLoading(boolean active) {
        loadOnStart = active;
    }

    @Override
    public void onAudioFocusChange(int i) {
        switch (i) {
            case AudioManager.AUDIOFOCUS_LOSS:
                abandonAudioFocus();
                stopPlayback();
                break;
        }
    }

    private void abandonAudioFocus() {
        // Needs the fragment to be attached, because it reads the system service from getActivity.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void restartPlayer(Video video, long seconds) {
        this.currentVideo = video;
        if (seconds != 0) {
            restorePosition = (int) seconds;
            restorePlayback = true;
            skipAgeCheck = true;
        }
    }

    @Override
    public final int getPlaybackPosition() {
        return playerControl.getCurrentPositionFromSeekBarAsMillis();
    }

    /**
     * Optional host interface for age checks. isAgeCheckRequired decides whether a protected item
     * is checked, verifyThenPlay reports its result through the callback, and
     * playAfterVerification handles any result other than a pass.
     */
    public interface AgeGate {
        boolean isAgeCheckRequired();
        void verifyThenPlay(Video request, int seekTo, AgeVerificationCallback callback);
        void playAfterVerification(AuthorizationResult code, Video request, long seekTo);
    }
}
