/*
 * Provides the shared playback logic for player fragments: it ties the host activity's player
 * controller to playback requests, age checks, seeking, auto-hiding controls, audio focus and an
 * optional analytics tracker, and leaves rendering to subclasses through abstract and empty hook
 * methods. onAttach requires the host activity to implement four callback interfaces, and
 * onActivityCreated finds the controller and action bar views that most later methods use. A
 * request records the current video and plays it at once if the fragment is started, or later from
 * onStart. Seeks are routed by the stream's seek type to onPositionChanged or onSeekRequested.
 * Control hiding runs through one Handler, and every path that reschedules the hide first clears
 * all of its pending messages.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.BaseActivity;
import com.eldelin.fuugo.coremobile.MobileApplication;
import com.eldelin.fuugo.coremobile.ui.GestureListeners;
import com.eldelin.fuugo.coremobile.ui.host.Messenger;
import com.eldelin.fuugo.coremobile.PlayerActivity2;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.ResolveCallback;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Vector;

public abstract class BasePlayerFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, GestureListeners.SingleTapListener, ResolveCallback {

    /**
     * Delay in milliseconds before HideControlsTask hides the controls; the same delay is used
     * when the task reschedules itself during seek bar tracking.
     */
    private static final int CONTROLS_TIMEOUT = 6000;

    /**
     * Implemented by the host activity and cast in onAttach; the controller's prepare callback
     * asks it whether a check is needed and which result handler to call.
     */
    public interface AgeVerifierHelper {
        void verifyAge(Video video, int resumePosition, AgeVerificationCallback callback);
        boolean needsAgeVerification();
        void onAgeVerificationFailed(AuthorizationResult authStatus, Video video, long resumePosition);
    }

    protected PlaylistListener playerCallback;
    protected Messenger messenger;

    /**
     * Looked up in onActivityCreated, so methods that use it directly (play, seekBy,
     * setControlsVisible and others) must only run after that callback.
     */
    PlayerController playerController;

    protected com.caltelix.player.PlayerTrackerHub analytics;
    /**
     * Stays null unless onActivityCreated created the tracker hub, so resumeAfterStart and
     * onDestroy check it before use.
     */
    com.caltelix.player.base.PlayerTracker analyticsSession;
    private ChromeCaster chromeCaster;
    AgeVerifierHelper ageVerifier;

    private View actionBar;

    /**
     * When null, startPlayback skips resolving and calls onUriResolved with the video's own URL,
     * and backend seeks in seekTo are dropped.
     */
    MediaResolver mediaResolver = null;
    /**
     * Set by onVideoPrepared and cleared by onPause and stopPlayback; isPlayable reports it to the
     * resolver side.
     */
    private boolean ready = false;
    private Vector<Video> videos = new Vector<Video>();
    protected Video currentVideo = null;

    /**
     * True only between onStart and onStop; requestPlayback uses it to choose between preparing
     * now and deferring to onStart.
     */
    private boolean started = false;

    /**
     * When the user presses play, we store the request. Playback has to start after the
     * activity is started.
     */
    private boolean playRequested = false;
    private boolean autoPlay = true;

    /**
     * restorePlayback marks that the next resumePlayback should restart the current video and seek
     * back to savedPosition.
     */
    boolean restorePlayback = false;
    int savedPosition = 0;
    /**
     * Set by resumePlayback while restoring, then consumed by resumeAfterStart, which performs the
     * saved seek once playback is running.
     */
    private boolean seekPending = false;

    /**
     * Decides whether setControlsVisible shows the action bar along with the controller or keeps
     * it gone.
     */
    private boolean fullScreen = false;

    HideControlsTask hideControlsTask = new HideControlsTask();
    Handler handler = new Handler();
    /**
     * Only when true do single taps and resetAutoHide post the hide task; enterFullScreen turns it
     * on and enterDetailScreen turns it off.
     */
    boolean controlsAutoHide = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PlayerFragmentBase", "onCreate() - " + this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();

        actionBar = activity.findViewById(R.id.video_player_action_bar);
        playerController = (PlayerController) getActivity().findViewById(R.id.player_control);
        // The controller calls back through this listener; each method forwards to this fragment's
        // state or to a hook that subclasses override.
        playerController.setPlayerControllerListener(new PlaybackControls() {

            @Override
            public void prepare() {
                final long resumePosition = getPlaybackPosition();
                // Age verification runs only when the host requires it and the item is protected.
                // The resume position is captured before the check, so a pass seeks back to
                // where playback was. A failure hands that same position to the host.
                if (ageVerifier.needsAgeVerification() && currentVideo.getItem().isProtected()) {
                    ageVerifier.verifyAge(currentVideo, (int) resumePosition, new AgeVerificationCallback() {

                        @Override
                        public void onResult(AuthorizationResult authStatus) {
                            if (authStatus == AuthorizationResult.AGE_VERIFICATION_PASS) {
                                seekTo((int) resumePosition);
                            } else {
                                ageVerifier.onAgeVerificationFailed(authStatus, currentVideo, resumePosition);
                            }
                        }
                    });
                } else {
                    seekTo((int) resumePosition);
                }
            }

            @Override
            public void setMuted(boolean muted) {
                // A true argument cancels every pending handler message, hide task included, so
                // the controls stay up; false re-arms the hide only in auto-hide mode. The layout
                // is rebound in both cases.
                if (muted) {
                    // user is interacting, so we remove hide requests
                    handler.removeCallbacksAndMessages(null);
                } else if (controlsAutoHide) {
                    handler.postDelayed(hideControlsTask, CONTROLS_TIMEOUT);
                }
                bindPlayerLayout();
            }

            @Override
            public boolean isActive() {
                return isVideoAvailable();
            }

            @Override
            public int getIndex() {
                return getControlsOffset();
            }

            @Override
            public Video getCurrentItem() {
                return currentVideo;
            }

            @Override
            public void release() {
                playerCallback.onPlaylistLoaded();
            }

        });

        ImageButton infoButton = (ImageButton) getActivity().findViewById(R.id.video_player_info_button);
        ImageButton rssButton = (ImageButton) getActivity().findViewById(R.id.video_player_rss_button);
        ImageButton statsButton = (ImageButton) getActivity().findViewById(R.id.video_player_stats_button);
        ImageButton commentsButton = (ImageButton) getActivity().findViewById(R.id.video_player_comments_button);
        ImageButton shareButton = (ImageButton) getActivity().findViewById(R.id.video_player_share_button);
        setPressedIcons(infoButton, R.drawable.icon_info, R.drawable.icon_info_pressed);
        setPressedIcons(rssButton, R.drawable.icon_rss, R.drawable.icon_rss_pressed);
        setPressedIcons(statsButton, R.drawable.icon_stats, R.drawable.icon_stats_pressed);
        setPressedIcons(commentsButton, R.drawable.logo_twitter, R.drawable.logo_twitter_pressed);
        setPressedIcons(shareButton, R.drawable.icon_share, R.drawable.icon_share_pressed);

        // Comments and share buttons stay visible only when the host is PlayerActivity2 and its
        // own flag and the sharing config allow them; layouts without these buttons are tolerated
        // by the null checks.
        boolean enableComments = false;
        boolean enableShare = false;
        if (getActivity() instanceof PlayerActivity2) {
            enableComments = ((PlayerActivity2) getActivity()).isCommentsEnabled();
            enableShare = getResources().getBoolean(R.bool.cfg_sharing_enabled);
        }

        if (!enableComments && commentsButton != null) {
            commentsButton.setVisibility(View.GONE);
        }
        if (!enableShare && shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }

        // The player config is read from the launching intent's extras; in preload mode the action
        // bar and controller start hidden.
        PlayerConfig playerConfig = (PlayerConfig) activity.getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        if (playerConfig.isPreload()) {
            actionBar.setVisibility(View.GONE);
            playerController.setVisibility(View.GONE);
        }

        if (!playerConfig.isLooping()) {
            View toggleViewMode = playerController.findViewById(R.id.player_control_toggle_view_mode_button);
            toggleViewMode.setVisibility(View.GONE);
        }

        String key = activity.getResources().getString(R.string.streamlyzer_key);
        // The tracker is created once, only when the streamlyzer_key resource is non-empty, and
        // its clock reads the current seek bar position as start time.
        if (analytics == null && key != null && key.length() > 0) {
            analytics = new com.caltelix.player.PlayerTrackerHub();
            analyticsSession = analytics.tracker;
            analyticsSession.attach(getActivity());
            analyticsSession.setClock(new com.caltelix.player.base.PlayerTracker.Clock() {

                @Override
                public long getStartTime() {
                    return getPlaybackPosition();
                }

                @Override
                public long getCurrentTime() {
                    return playerController.getDuration();
                }
            });
            analyticsSession.onLoadStart();
        }
    }

    /**
     * Swaps the button image on touch down and back on touch up; returning false leaves the event
     * to the button's normal click handling. A null button, as when a layout omits it, is ignored.
     */
    private void setPressedIcons(final ImageButton button, final int normalRes, final int pressedRes) {
        if (button != null) {
            button.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        button.setImageResource(pressedRes);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        button.setImageResource(normalRes);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each host interface is checked in turn, and the first one the activity lacks aborts
        // attachment with an exception naming it.
        try {
            playerCallback = (PlaylistListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlayerFragmentCallback2");
        }

        try {
            messenger = (Messenger) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Messenger");
        }

        try {
            chromeCaster = (ChromeCaster) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChromeCaster");
        }

        try {
            ageVerifier = (AgeVerifierHelper) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AgeVerifierHelperr");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Playback is marked for restore only when the stream is seekable, and the position comes
        // from the controller's seek bar; both values also stay in the fields for use without a
        // bundle.
        restorePlayback = isSeekable();
        outState.putBoolean("restore-playback", restorePlayback);
        savedPosition = getPlaybackPosition();
        outState.putInt("position", savedPosition);
        Log.d("PlayerFragmentBase", "... restore: " + restorePlayback);
        Log.d("PlayerFragmentBase", "... position: " + savedPosition);
    }

    /**
     * Returns 0 when no video is current; otherwise the controller works out the progress for that
     * video.
     */
    private int getPlaybackPosition() {
        int progress = 0;
        if (currentVideo != null) {
            progress = playerController.getSeekProgress(currentVideo);
            Log.d("PlayerFragmentBase", "... percentage: " + playerController.getCurrentPositionFromSeekBarAsPercentage());
            Log.d("PlayerFragmentBase", "... position: " + TimeFormat.format(progress));
        }
        return progress;
    }

    /**
     * Replaces the playlist and asks the resolver to load it; with a null resolver the list is
     * only stored.
     */
    public final void init(MediaResolver resolver, Vector<Video> ids) {
        Log.d("PlayerFragmentBase", "init() - " + resolver + ", videos: " + ids.size());

        mediaResolver = resolver;
        videos = ids;
        if (mediaResolver != null) {
            mediaResolver.loadVideos(videos);
        }
    }

    protected abstract void bindPlayerLayout();

    public abstract void stopVideo();

    /**
     * Records the video and arms playRequested before anything else, so onStart can play it if the
     * fragment is not started yet.
     */
    public final void requestPlayback(Video video) {
        Log.d("PlayerFragmentBase", "requestPlayback() - " + video);
        currentVideo = video;
        playRequested = true;
        if (playerController != null) {
            playerController.resetSeekBar();
        }

        BaseActivity activity = (BaseActivity) getActivity();
        Context applicationContext = activity.getApplicationContext();
        String key = applicationContext.getResources().getString(R.string.streamlyzer_key);
        if (key != null && key.length() > 0) {
            String appName = applicationContext.getResources().getString(R.string.app_name);
            // These fallback values are kept whenever the matching lookup throws, so a missing
            // package entry, item, auth provider or unparsable URL never stops playback.
            String appVersion = "Undefined";
            try {
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            }
            catch (Exception ex) { }
            Item item = null;
            String userId = "Unknown";
            try {
                item = activity.findItemById(video.getId());
                userId = ((MobileApplication) activity.getApplication()).authConfig.provider.getAuthenticationId();
            }
            catch (Exception ex) { }
            String host = "Undefined";
            try {
                Uri uri = Uri.parse(video.getQualityUrl().url);
                host = uri.getHost();
            }
            catch (Exception ex) { }

            // The tracker receives the full property set and then the player-ready event, in that
            // order.
            com.caltelix.player.base.PlayerTracker properties = analytics.tracker;
            com.caltelix.player.state.PlayerProperties playerProperties = new com.caltelix.player.state.PlayerProperties()
                .setProperty("customerKey", key)
                .setProperty("userId", userId)
                .setProperty("userEmail", userId)
                .setProperty("platformName", "Android")
                .setProperty("applicationName", appName)
                .setProperty("applicationVersion", appVersion)
                .setProperty("playerPlatformVersion", "MediaPlayer")
                .setProperty("streamingServerName", host);
            if (item != null) {
                // The live flag is sent as "t" or "f"; the channel id and name are set only for
                // live streams and reuse the item's textual id and title.
                boolean isLiveStream = item.getItemType() == Item.ItemType.LIVESTREAM;
                String name = item.getMetadata(Item.MetadataKey.TITLE);

                playerProperties
                    .setProperty("live", isLiveStream ? "t" : "f")
                    .setProperty("thumbnailImage", item.getImageUrl(Item.ImageType.THUMBNAIL))
                    .setProperty("movieId", item.getMetadata(Item.MetadataKey.TEXTUAL_ID))
                    .setProperty("movieName", name);
                if (isLiveStream) {
                    playerProperties
                        .setProperty("liveChannelID", item.getMetadata(Item.MetadataKey.TEXTUAL_ID))
                        .setProperty("liveChannelName", name);
                }
            }
            properties.applyConfig(playerProperties);
            properties.onPlayerReady();
        }

        // While started with autoplay on, playback begins when the subclass's prepareVideo reports
        // readiness; the base prepareVideo does nothing, so nothing plays here unless a subclass
        // calls the listener.
        if (started && autoPlay) {
            prepareVideo(currentVideo, new PlaybackReadyListener() {

                @Override
                public void onReadyToPlay(Video video) {
                    Log.d("PlayerFragmentBase", "onReadyToPlay() - " + video);
                    play(video);
                }
            });
        }
    }

    /**
     * Subclass hook; implementations call listener.onReadyToPlay once the video can be played.
     */
    protected void prepareVideo(Video video, PlaybackReadyListener listener) {}


    interface PlaybackReadyListener {
        void onReadyToPlay(Video video);
    }

    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        if (mediaResolver != null) {
            mediaResolver.addCallback(this);
        }
        // Plays a request that arrived before the fragment was started; onStop clears
        // playRequested, so a request is replayed at most once per start.
        if (playRequested && autoPlay) {
            play(currentVideo);
        }
    }

    /**
     * Tells the host about the current video and refreshes the seek bar; subclasses extend this to
     * start the actual player.
     */
    public void play(Video video) {
        Log.d("PlayerFragmentBase", "play() - " + video);
        // notify player activity
        playerCallback.onItemCleared(currentVideo);
        playerController.updateSeekBar(currentVideo);
    }

    @Override
    public void onPause() {
        super.onPause();
        ready = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the start state and any deferred request, and recomputes restorePlayback so a
        // later resumePlayback can return to the seek bar position.
        started = false;
        playRequested = false;
        restorePlayback = isSeekable();
        if (mediaResolver != null) {
            mediaResolver.removeCallback(this);
        }
    }

    /**
     * True only when the stream has player parameters and their seek type is not NOT_SEEKABLE; a
     * video without parameters counts as not seekable.
     */
    private boolean isSeekable() {
        boolean isSeekable = false;
        if (currentVideo != null) {
            QualityUrl qualityUrl = currentVideo.getQualityUrl();
            isSeekable = qualityUrl.hasParam() && qualityUrl.param.seekType != PlayerParam.SeekType.NOT_SEEKABLE;
        }
        return isSeekable;
    }

    /**
     * When restoring, the flag is consumed and the current video is restarted instead of the
     * argument, with seekPending set so resumeAfterStart seeks to savedPosition afterwards.
     */
    protected final void resumePlayback(Video video) {
        if (restorePlayback) {
            restorePlayback = false;
            if (currentVideo != null) {
                Log.d("PlayerFragmentBase", "seekToLastKnownPosition() - " + savedPosition);
                seekPending = true;
                startPlayback(currentVideo);
            }
        } else {
            startPlayback(video);
        }
    }

    private void startPlayback(Video video) {
        getContext().getString(R.string.file_tokenizer_url);

        // With a resolver the URL is resolved asynchronously and comes back through the
        // ResolveCallback methods; without one the stored URL is handed straight to onUriResolved.
        if (mediaResolver != null) {
            mediaResolver.play(video);
        } else {
            onUriResolved(video, Uri.parse(video.getQualityUrl().url), null);
        }
    }

    /**
     * Stores the playlist index the host reports for the current video as savedPosition; only a
     * value above zero arms restorePlayback, so an index of 0 leaves the restore flag as it was.
     */
    protected final void continueWatching() {
        int position = playerCallback.indexOf(currentVideo);
        savedPosition = position;
        if (savedPosition > 0) {
            Log.d("PlayerFragmentBase", "continueWatchingFromLastKnownPosition() - " + savedPosition);
            restorePlayback = true;
        }
    }

    /**
     * Casting is skipped in TV mode or when Chromecast is disabled in config; otherwise the caster
     * receives the video, its URI and a start position.
     */
    protected final void castVideo(Video video, Uri uri) {
        if (!MobileApplication.isTvMode(getActivity())
                && getResources().getBoolean(R.bool.cfg_chromecast_enabled)) {

            int currentPosition = playerController.getSeekProgress(currentVideo);
            // A seek bar position of 0 falls back to the item's stored progress, when smart memory
            // is on and the item has one, so casting resumes where the user left off.
            if (currentPosition == 0 && getResources().getBoolean(R.bool.cfg_smart_memory_enabled)) {
                BaseActivity activity = (BaseActivity) getActivity();
                Item item = activity.findItemById(video.getId());
                if (item != null && item.isInContainer(Item.MetadataKey.PROGRESS)) {
                    currentPosition = item.findPosition(Item.MetadataKey.PROGRESS, 0);
                }
            }
            chromeCaster.onReadyForRemotePlayback(video, uri, currentPosition, 0L);
        }
    }

    @Override
    public final void onSingleTap() {
        // Taps toggle the controls only outside preload mode and only in auto-hide mode; showing
        // them schedules a new hide, hiding them cancels the pending one.
        PlayerConfig playerConfig = (PlayerConfig) getActivity().getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        if (!playerConfig.isPreload()) {
            if (controlsAutoHide) {
                if (isControlsVisible()) {
                    setControlsVisible(false);
                    handler.removeCallbacksAndMessages(null);
                } else {
                    setControlsVisible(true);
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(hideControlsTask, CONTROLS_TIMEOUT);
                }
            }
        }
    }

    /**
     * Enables auto-hide and schedules the first hide; the action bar flag follows the config's
     * muted field, and in preload mode the controls stay hidden.
     */
    public final void enterFullScreen() {
        PlayerConfig playerConfig = (PlayerConfig) getActivity().getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        fullScreen = playerConfig.muted == 1;
        controlsAutoHide = true;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(hideControlsTask, CONTROLS_TIMEOUT);
        if (playerConfig.isPreload()) {
            setControlsVisible(false);
        } else {
            setControlsVisible(true);
        }
        playerController.setFullScreen();
    }

    /**
     * Detail mode turns off auto-hide, drops any pending hide and forces the controls visible.
     */
    public final void enterDetailScreen() {
        fullScreen = true;
        controlsAutoHide = false;
        handler.removeCallbacksAndMessages(null);
        setControlsVisible(true);
        playerController.setDetailScreen();
    }

    public final boolean isControlsVisible() {
        return playerController.getVisibility() == View.VISIBLE;
    }

    protected void onPositionChanged(long newPosition) {
        // called for seeks on backend-seekable streams
    }

    protected void onSeekRequested(long newPosition) {
        // called for native seeks and for streams without player parameters
    }

    protected int getControlsOffset() {
        return 0;
    }

    protected boolean isVideoAvailable() {
        return false;
    }

    /**
     * Hides the controls unless the user is dragging the seek bar; in that case the task posts
     * itself again and checks after another timeout.
     */
    private final class HideControlsTask implements Runnable {

        @Override
        public void run() {
            if (!playerController.userTracking) {
                setControlsVisible(false);
            } else {
                handler.postDelayed(this, CONTROLS_TIMEOUT);
            }
        }

    }

    public final Fragment asFragment() {
        return this;
    }


    /**
     * Runs once playback has begun: notifies the host, restarts the analytics session and applies
     * a pending seek or refreshes the seek bar.
     */
    protected final void resumeAfterStart() {
        playerCallback.onItemSelected(currentVideo);

        if (analyticsSession != null) {
            analyticsSession.onStop();
            analyticsSession.renewSession();
        }

        if (seekPending) {
            seekPending = false;
            seekTo(savedPosition);
        } else {
            playerController.updateSeekBar(currentVideo);
        }
    }

    private void reloadPlayerControls() {
        if (isControlsVisible()) {
            playerController.updateSeekBar(currentVideo);
        }
    }

    /**
     * Durations of zero or less are ignored. With player parameters only a native seek type stores
     * the duration in them; without parameters the controller receives it as a native duration.
     */
    protected final void setDuration(long duration) {
        if (currentVideo != null) {
            if (currentVideo.getQualityUrl().hasParam()) {
                PlayerParam param = currentVideo.getQualityUrl().param;
                if (param.seekType == PlayerParam.SeekType.NATIVE && duration > 0) {
                    param.duration = duration;
                    reloadPlayerControls();
                }
            } else if (duration > 0) {
                playerController.setNativeDuration(duration);
                reloadPlayerControls();
            }
        }
    }


    public final void onVideoListChanged(Vector<Video> videoList) {
    }

    public void onVideoPrepared(Video video) {
        ready = true;
    }

    public void onVideoStarted() {
    }

    /**
     * Routes a seek by seek type. BACKEND goes to onPositionChanged, and only when a resolver
     * exists. NOT_SEEKABLE and other types do nothing. NATIVE or no parameters go to
     * onSeekRequested.
     */
    private void seekTo(int position) {
        if (currentVideo != null) {
            QualityUrl qualityUrl = currentVideo.getQualityUrl();
            if (qualityUrl.hasParam()) {
                if (qualityUrl.param.seekType == PlayerParam.SeekType.BACKEND) {
                    if (mediaResolver != null) {
                        onPositionChanged(position);
                    }
                    return;
                }
                if (qualityUrl.param.seekType != PlayerParam.SeekType.NATIVE) {
                    return;
                }
            }
            onSeekRequested(position);
        }
    }

    /**
     * Animations run only when the controller actually changes visibility. A hidden controller is
     * INVISIBLE and keeps its layout space, while the action bar animates out only in full screen
     * and is otherwise GONE.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {
            if (playerController.getVisibility() != View.VISIBLE) {
                playerController.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.transition_in_from_bottom));
                playerController.setVisibility(View.VISIBLE);
            }
            if (fullScreen) {
                actionBar.setVisibility(View.VISIBLE);
            } else {
                actionBar.setVisibility(View.GONE);
            }
        } else {
            if (playerController.getVisibility() == View.VISIBLE) {
                playerController.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.transition_out_from_top));
                playerController.setVisibility(View.INVISIBLE);
            }
            if (fullScreen && actionBar.getVisibility() == View.VISIBLE) {
                actionBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.transition_out_from_bottom));
                actionBar.setVisibility(View.INVISIBLE);
            } else {
                actionBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels all pending handler work, including the hide task, before stopping seek bar updates
     * and giving up audio focus; the focus step is skipped when the fragment is detached.
     */
    public final void releaseAudioFocus() {
        handler.removeCallbacksAndMessages(null);
        playerController.stopSeekBarUpdates();

        Log.d("PlayerFragmentBase", "abandonAudioFocus() - " + this);
        if (getActivity() != null) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Unlike resetAutoHide, this schedules the hide whenever the controls are shown, whether or
     * not auto-hide mode is on.
     */
    public final void setControlsVisibleAutoHide(boolean visible) {
        setControlsVisible(visible);
        handler.removeCallbacksAndMessages(null);
        if (visible) {
            handler.postDelayed(hideControlsTask, CONTROLS_TIMEOUT);
        }
    }

    public final void resetAutoHide() {
        if (controlsAutoHide) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(hideControlsTask, CONTROLS_TIMEOUT);
        }
    }

    /**
     * Moves the seek bar by time, then seeks to the resulting progress; for example progress 30
     * with time 10 becomes 40. When the seek bar is disabled, the seek goes to the unchanged
     * progress.
     */
    public final void seekBy(int time) {
        resetAutoHide();

        if (currentVideo != null) {
            if (playerController.seekBarEnabled) {
                playerController.seekBar.setProgress(playerController.seekBar.getProgress() + time);
            }
            seekTo(playerController.getSeekProgress(currentVideo));
        }
    }

    /**
     * Marks the fragment not ready before the subclass stops the video, then releases focus and
     * control timers.
     */
    public final void stopPlayback() {
        ready = false;
        stopVideo();
        releaseAudioFocus();
    }

    public final void setCurrentVideo(Video video) {
        currentVideo = video;
    }

    @Override
    public final boolean isPlayable() {
        return ready;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PlayerFragmentBase", "onDestroy() - " + this);
        if (analyticsSession != null) {
            analyticsSession.release();
        }
    }


    /**
     * Starts at -1, which matches no focus constant, so the first AUDIOFOCUS_GAIN does not count
     * as a return from ducking.
     */
    private int lastAudioFocus = -1;

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("PlayerFragmentBase", "onAudioFocusChange() - " + this);
        // Transient gain and loss are ignored but still recorded. A ducking loss starts ducking; a
        // may-duck gain, or a full gain right after a ducking loss, ends it. Loss, then gain,
        // leaves ducking unchanged.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // transient focus changes are ignored
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
            onAudioDucking(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            onAudioDucking(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && lastAudioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            onAudioDucking(false);
        }
        lastAudioFocus = focusChange;
    }

    protected void onAudioDucking(boolean ducking) {

    };

    /**
     * Returns 0 when no video is current, otherwise the controller's seek bar progress for it.
     */
    public final int getCurrentPosition() {
        return currentVideo != null ? playerController.getSeekProgress(currentVideo) : 0;
    }

    public final int getDuration() {
        return playerController.getDuration();
    }

}
