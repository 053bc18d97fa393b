/*
 * Startup runs in a fixed order. onCreate checks the intent and adds or reuses the player
 * fragments and the stream resolver. onStartupComplete builds a ContentLoader over the home screen
 * sections, and onResumeComplete asks it once to resolve the data address. Its callbacks feed
 * showPlaylist, which turns the items into videos, hands that one list to the gallery and the
 * player fragments, and then plays the selected video. The fields videos, loader and currentVideo
 * are shared by the playlist callbacks, the selection handlers, the casting hooks and the nested
 * listeners, which hold the activity and read or replace these fields directly.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.content.model.page.sections.EpgSection;
import com.eldelin.fuugo.content.model.page.sections.LoadMoreSection;
import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.utils.ContentLoader;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.ui.LoadMoreListener;
import com.eldelin.fuugo.coremobile.ui.channelselector.ChannelSelectorDialogFragment;
import com.eldelin.fuugo.coremobile.ui.channelselector.EpgDialogFragment2;
import com.eldelin.fuugo.coremobile.ui.channelselector.ProgramInfoDialog;
import com.eldelin.fuugo.coremobile.ui.player.tv.TvPlayerControlsFragment;
import com.eldelin.fuugo.coremobile.ui.player2.BasePlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player2.CastPlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player2.MediaPlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player2.PlaybackException;
import com.eldelin.fuugo.coremobile.ui.player2.PlaylistListener;
import com.eldelin.fuugo.coremobile.ui.player2.YouTubePlayerFragment;
import com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader.LoaderException;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.model.VideoItem;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.video.VideoFactory;

import java.util.Vector;

/**
 * The TV and "player2" player: plays the item or section at the data address in a ui.player2
 * fragment (with the TV controls in TV mode) above a video selector gallery that loads more, and
 * hosts the channel selector overlay, the horizontal EPG, the program info dialog and the age
 * checks. Reached from deep links, search results, clickable-EPG items and the player in TV mode.
 */
public class PlayerActivity2 extends CastPlayerActivity implements ContentLoader.ContentListener, PlaylistListener,
        BasePlayerFragment.AgeVerifierHelper, SectionView.MediaItemSelectionListener, LoadMoreListener {

    /**
     * Fragment tags let onCreate and the casting hooks find fragments that the fragment manager
     * kept across recreation, instead of adding duplicates.
     */
    private static final String PLAYER_TAG = "com.eldelin.fuugo.core.tag.local.player";
    private static final String REMOTE_TAG = "com.eldelin.fuugo.core.tag.remote.player";
    private static final String YOUTUBE_TAG = "com.eldelin.fuugo.core.tag.youtube.player";
    /**
     * The same tag is used to avoid showing the selector twice and to remove it once an item is
     * picked.
     */
    private static final String CHANNEL_SELECTOR_TAG = "com.eldelin.fuugo.core.tag.channel.selector.2";

    // the video selector, the section it shows and the videos made from that section's items
    GallerySectionLayout itemList;
    /**
     * Null until the first showPlaylist. It is a LoadMoreSection only when a parent item is known,
     * and only then does onLoadMore act.
     */
    Section loader;
    /**
     * Empty until content is resolved, and onResumeComplete treats empty as not yet resolved.
     * showPlaylist and LoadMoreObserver replace the whole vector rather than editing it.
     */
    Vector<Video> videos = new Vector<Video>();

    BasePlayerFragment player;
    /**
     * Stays null unless the config names an octo HLS context; it is passed as-is to the local,
     * YouTube and cast players.
     */
    MediaResolver resolver = null;
    /**
     * Set by play and by the player's selection callback; getCurrentItem, playNextItem and
     * onLocalPlayback read it.
     */
    private Video currentVideo = null;
    /**
     * Set only for YouTube contexts, and while it is set play routes every video to it instead of
     * the local player.
     */
    private YouTubePlayerFragment youTube = null;

    // the player frame, kept at its first measured size outside full screen
    View playerView;
    /**
     * Null until PlayerSizeListener has run; leaving full screen restores the frame with these
     * params.
     */
    LinearLayout.LayoutParams layoutParams;
    private boolean fullScreen = false;

    /**
     * Null until onStartupComplete runs, which is why onStop checks it.
     */
    private ContentLoader addressResolver = null;
    /**
     * Created on the first load-more request; while it is null, onStart and onStop skip it.
     */
    private PlaybackObserver loadMoreLoader = null;
    private LoadMoreObserver loadMoreListener = null;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the config extra is read below; a missing config ends creation with
        // IllegalArgumentException.
        validateIntentAddress();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player2);

        playerView = findViewById(R.id.fragment_resizer);
        // Captures the frame's first measured size, used later to leave full screen.
        playerView.getViewTreeObserver().addOnGlobalLayoutListener(new PlayerSizeListener(this));
        itemList = (GallerySectionLayout) findViewById(R.id.video_selector);
        itemList.setMediaItemSelectionListener(this);
        itemList.setLoadMoreListener(this);
        // the gallery asks for more once its last item is focused, which it reports only to a focus listener
        itemList.setMediaItemFocusListener(new SectionView.MediaItemFocusListener() {
            @Override
            public void onItemFocused(Item item) {
            }
        });

        // After recreation the fragment manager has restored the player under its tag, so a new
        // one is added only when none is found.
        player = (BasePlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_TAG);
        if (player == null) {
            // Both choices are BasePlayerFragment subclasses, so the rest of the activity uses one
            // interface.
            player = MobileApplication.isTvMode(this) ? TvPlayerControlsFragment.newInstance() : MediaPlayerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, player, PLAYER_TAG).commit();
        }
        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        // YouTube items play in the YouTube player, over the (idle) local one.
        if (config.contextKey.contains(".youtube.")) {
            youTube = (YouTubePlayerFragment) getSupportFragmentManager().findFragmentByTag(YOUTUBE_TAG);
            if (youTube == null) {
                youTube = YouTubePlayerFragment.newInstance();
                // Adding the YouTube fragment and hiding the local player in one transaction keeps
                // both from showing at once.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, youTube, YOUTUBE_TAG).hide(player).commit();
            }
        }

        // Only the octo HLS contexts resolve their streams through the octo front end.
        if (config.contextKey.startsWith("com.eldelin.fuugo.core.player.context.octo.hls.")) {
            MobileApplication app = (MobileApplication) getApplication();
            resolver = app.findFrontEnd(app.getOctoFrontEndId());
        }

        // When the app is not ready yet, onStartupComplete is not called from here.
        if (isAppReady()) {
            onStartupComplete();
        }
        hideNavigationBar();
        setupMiniController();
    }

    @Override
    protected final void validateIntentAddress() {
        super.validateIntentAddress();
        if (getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config") == null) {
            throw new IllegalArgumentException("Missing mandatory Intent param: com.eldelin.fuugo.core.extras.id.player.config");
        }
    }

    @Override
    protected final void onStartupComplete() {
        super.onStartupComplete();
        addressResolver = new ContentLoader();
        // The listener is set before the sections, so every callback from resolving reaches this
        // activity.
        addressResolver.listener = this;
        try {
            // If loading throws, an error dialog with code 3026 is shown and the sections are left
            // unset.
            addressResolver.sections = ((MobileApplication) getApplication()).getHomeScreenItems();
        } catch (LoaderException e) {
            e.printStackTrace();
            showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3026));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-attaches the listener removed in onStop, so load-more results update the playlist
        // again once the screen is visible.
        if (loadMoreLoader != null) {
            loadMoreLoader.addListener(loadMoreListener);
        }
        // Uses the same readiness gate as onCreate.
        if (isAppReady()) {
            onResumeComplete();
        }
        // The listener is installed only on API 14 or later and only when the user has enabled
        // auto-hiding of the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_hide_navigation_bar", false)) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        }
        startAnalyticsReporting();
    }

    @Override
    protected final void onResumeComplete() {
        super.onResumeComplete();
        // The playlist is resolved once; returning to the screen keeps it.
        if (videos.isEmpty() && addressResolver.hasSections()) {
            // The result arrives through onContentReady, onContent(Section) or onError.
            addressResolver.resolveContent(getDataAddress());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStartupComplete may never have run, so the resolver can still be null here.
        if (addressResolver != null) {
            addressResolver.stop();
        }
        if (loadMoreLoader != null) {
            loadMoreLoader.onStarted();
            // While detached, load-more results do not touch the views; onStart attaches the
            // listener again.
            loadMoreLoader.removeListener(loadMoreListener);
        }
        stopAnalyticsReporting();
    }

    // == ContentLoader.ContentListener ======================================================== //

    @Override
    public final void onContent(Item item) {
    }

    @Override
    public final void onContentReady(Item item) {
        // A container that does not expand plays its children and can load more of them; any
        // other item plays alone.
        if (item instanceof ItemContainer && !item.isExpandable()) {
            // For example, a container with 10 children becomes a 10-video playlist with the
            // container as parent, which enables loading more.
            showPlaylist(item, ((ItemContainer) item).getItems());
        } else {
            Vector<Item> items = new Vector<Item>();
            items.add(item);
            // A null parent makes showPlaylist build a plain Section, so a lone item cannot load
            // more.
            showPlaylist(null, items);
        }
    }

    @Override
    public final void onContent(Section section) {
        // Only a LoadMoreSection carries a parent item; any other section plays without loading
        // more.
        showPlaylist(section instanceof LoadMoreSection ? ((LoadMoreSection) section).parentItem : null, section.getItems());
    }

    @Override
    public final void onError(String message) {
        // The player is hidden so the error message is not drawn over a stalled video.
        getSupportFragmentManager().beginTransaction().hide(player).commit();
        showErrorMessage(message);
    }

    private void showPlaylist(Item parent, Vector<Item> items) {
        try {
            // Throws on an empty item list; the catch below sends the message to onError.
            videos = createVideos(this, items);
            // The section ids differ by kind: "load-more-selector" when a parent is known, else a
            // playlist section "vod-selector".
            loader = parent != null ? new LoadMoreSection(parent, "load-more-selector", items) : new Section(Item.ItemType.PLAYLIST, 0, "vod-selector", items);
            // The gallery uses the card layout named in the intent's config.
            loader.cardLayout = ((PlayerConfig) getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config")).layout;
            itemList.setSection(loader);
            itemList.start();
            // The local and YouTube players get the same resolver and video list, so positions
            // match across them.
            player.init(resolver, videos);
            if (youTube != null) {
                youTube.onVideosLoaded(resolver, videos);
            }
            // findSelectedVideo can take the first element because createVideos has rejected an
            // empty list.
            play(findSelectedVideo());
        } catch (PlaybackException e) {
            e.printStackTrace();
            onError(e.getMessage());
        }
    }

    /** The videos of the items; an empty list has none to play. */
    static Vector<Video> createVideos(PlayerActivity2 activity, Vector<Item> items) throws PlaybackException {
        // An empty item list is reported as a PlaybackException carrying the no-content text,
        // which becomes the error message.
        if (items.isEmpty()) {
            throw new PlaybackException(activity.getResources().getString(R.string.info_nocontent));
        }
        MobileApplication app = (MobileApplication) activity.getApplication();
        // The factory gets every item of the app and the stream key provider as well as the
        // playlist items.
        return VideoFactory.createVideos(items, app.getAllItems(), app.streamKeyProvider);
    }

    /** The video of the address's selected or content item, else the first video. */
    private Video findSelectedVideo() {
        // Matches by item id. For example, an address whose selected-or-content id is 42 picks the
        // video whose item id is 42; with no match the first video plays.
        int id = getDataAddress().getSelectedOrContent();
        for (Video video : videos) {
            if (video.getItemId() == id) {
                return video;
            }
        }
        return videos.firstElement();
    }

    static int findVideoPosition(PlayerActivity2 activity, Video video) {
        return activity.videos.indexOf(video);
    }

    private Item findMediaItemForVideo(Video video) {
        // Returns null when no video is given, when no playlist has been built yet, or when no
        // loaded item has the video's item id.
        if (video != null && loader != null) {
            for (Item item : loader.getItems()) {
                if (item.getId() == video.getItemId()) {
                    return item;
                }
            }
        }
        return null;
    }

    private void play(Video video) {
        // currentVideo is set before dispatch, so later callbacks see the new video even if
        // playback fails.
        currentVideo = video;
        if (youTube != null) {
            youTube.onVideoSelected(video);
        } else {
            player.requestPlayback(video);
        }
    }

    /** Plays the item's video when it is in the playlist. */
    final void playItem(Item item) {
        // Linear search by item id; an item not in the playlist changes nothing.
        for (Video video : videos) {
            if (video.getItemId() == item.getId()) {
                play(video);
                return;
            }
        }
    }

    @Override
    public final void onLoadMore() {
        // A plain Section has no parent to load more from, so the request is ignored.
        if (loader instanceof LoadMoreSection) {
            Item parent = ((LoadMoreSection) loader).parentItem;
            // The loader and its observer are made once and reused; onStart and onStop attach and
            // detach the same observer.
            if (loadMoreLoader == null) {
                loadMoreLoader = new BackgroundLoader();
                loadMoreListener = new LoadMoreObserver(this);
                loadMoreLoader.addListener(loadMoreListener);
            }
            if (loadMoreLoader.hasProperty(parent)) {
                loadMoreLoader.clearProperty(parent);
            }
        }
    }

    // == selections: video selector, channel selector, channel jump ========================== //

    @Override
    public final void onItemSelected(Item item) {
        // The channel selector is closed first, whatever was picked.
        removeFragment(CHANNEL_SELECTOR_TAG);
        if (item.isPlayable()) {
            playItem(item);
        } else {
            ProgramInfoDialog.ProgramInfoArgs args = new ProgramInfoDialog.ProgramInfoArgs(item);
            // Whether the info dialog's EPG entries are clickable comes from a resource flag.
            args.clickableEpgEnabled = getResources().getBoolean(R.bool.cfg_clickable_epg_enabled);
            ProgramInfoDialog dialog = ProgramInfoDialog.newInstance(args);
            // The play button dismisses the dialog and then plays the item; the second button only
            // dismisses it.
            dialog.onPlayClickListener = new InfoDialogPlayClickListener(this, dialog, item);
            dialog.onPlayFromBeginningClickListener = new InfoDialogCloseClickListener(this, dialog);
            dialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.media.item.info");
        }
    }

    @Override
    protected final void onAddressChanged(DataAddress address) {
        // The address's content item is matched by id against the playlist through playItem.
        playItem(findItemById(address.content));
    }

    public void onShowChannelSelectorClick(View view) {
        // The tag lookup keeps a second selector from being stacked on a visible one.
        if (getSupportFragmentManager().findFragmentByTag(CHANNEL_SELECTOR_TAG) == null) {
            ChannelSelectorDialogFragment.newInstance().show(getSupportFragmentManager(), CHANNEL_SELECTOR_TAG);
        }
    }

    /** The TV controls' EPG button */
    public void onShowEpgClick(View view) {
        openEpg();
    }

    @Override
    public void openEpg() {
        EpgDialogFragment2.newInstance().show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.epg.horizontal");
    }

    @Override
    public final Item getCurrentItem() {
        // Null before anything has played, or when the current video has no item in the gallery's
        // section.
        return findMediaItemForVideo(currentVideo);
    }

    public final boolean isBackendEpgEnabled() {
        Section section = findSection(getDataAddress());
        // True only when the address resolves to an EpgSection whose hasEpg is set.
        return section instanceof EpgSection && ((EpgSection) section).hasEpg;
    }

    public final boolean isCommentsEnabled() {
        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        // Needs both a config with controls and the twitter4j plugin to be installed.
        return config.isControls() && ((MobileApplication) getApplication()).findPluginById("twitter4j") != null;
    }

    // == PlaylistListener ===================================================================== //

    @Override
    public final void playNextItem() {
        // For example, with 5 videos and the current one at index 2, index 3 plays. At index 4
        // next equals the size, so nothing plays; if currentVideo is null or not in the list,
        // indexOf gives -1, next is 0, and nothing plays.
        int next = videos.indexOf(currentVideo) + 1;
        if (next > 0 && next < videos.size()) {
            play(videos.get(next));
        }
    }

    @Override
    public final void onItemLoaded(Video video) {
        // Only a VideoItem schedules a user update; every loaded video is tracked.
        if (video instanceof VideoItem) {
            ((MobileApplication) getApplication()).scheduleUserUpdate((VideoItem) video);
        }
        trackVideoPlay(video);
    }

    /** The player asks to play the video: it plays once its item is authorized. */
    @Override
    public final void onItemCleared(final Video video) {
        // Playback waits for the authorization callback; the player only prepares the video once
        // the callback has approved it.
        authorize(findMediaItemForVideo(video), new AuthorizationCallback() {
            @Override
            public void onResult(AuthorizationResult result) {
                // SUBSCRIBED and FREE let the video play; any other result goes to the failure
                // path with resume position 0.
                if (result == AuthorizationResult.SUBSCRIBED || result == AuthorizationResult.FREE) {
                    player.onVideoPrepared(video);
                } else {
                    onAgeVerificationFailed(result, video, 0);
                }
            }
        });
    }

    @Override
    public final void onItemSelected(Video video) {
        currentVideo = video;
        // Posted, so the gallery's focus moves after this callback returns; the index is looked up
        // only when the runnable runs.
        handler.post(new FocusVideoRunnable(this, video));
        if (player instanceof TvPlayerControlsFragment) {
            ((TvPlayerControlsFragment) player).updateTvInfo(findMediaItemForVideo(video));
        }
    }

    @Override
    public final void onError(Video video, int code, String message) {
        trackOctoshapeError(video, code, message);
    }

    /** The controls' view-mode toggle: full screen, or the player frame above the video selector. */
    @Override
    public final void onPlaylistLoaded() {
        // Each call flips the mode, so two calls return to the frame above the video selector.
        fullScreen = !fullScreen;
        itemList.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        if (fullScreen) {
            // In full screen the frame fills its parent and the gallery is gone.
            playerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            player.enterFullScreen();
        } else {
            // Restores the size captured by PlayerSizeListener.
            playerView.setLayoutParams(layoutParams);
            player.enterDetailScreen();
        }
    }

    /** The resume position of the video's item (smart memory), 0 when it has none. */
    @Override
    public final int indexOf(Video video) {
        Item item = findMediaItemForVideo(video);
        // Reads the item's PROGRESS metadata with a default of 0; an item that cannot be found
        // also gives 0.
        return item != null ? item.findPosition(Item.MetadataKey.PROGRESS, 0) : 0;
    }

    // == BasePlayerFragment.AgeVerifierHelper ================================================= //

    @Override
    public final void verifyAge(Video video, int resumePosition, AgeVerificationCallback callback) {
        ((MobileApplication) getApplication()).sessionHandler.verifyAge(findMediaItemForVideo(video), resumePosition, callback);
    }

    @Override
    public final boolean needsAgeVerification() {
        return ((MobileApplication) getApplication()).sessionHandler.isAgeVerificationRequired();
    }

    @Override
    public final void onAgeVerificationFailed(AuthorizationResult result, Video video, long resumePosition) {
        // Playback stops before the authorization outcome is handled.
        player.stopPlayback();
        DataAddress address = getDataAddress();
        // Builds an address for the video's item in the current page and section and forwards the
        // resume position with the result.
        onPostAuthorization(result, DataAddress.forContentItem(address.page, address.section, video.getItemId()), resumePosition);
    }

    // == casting: the cast fragment shows what the receiver plays ============================ //

    @Override
    protected final void onBeforeRemoteLoad() {
        // Reuses a cast fragment kept under its tag, and adds one only when none is found.
        CastPlayerFragment cast = (CastPlayerFragment) getSupportFragmentManager().findFragmentByTag(REMOTE_TAG);
        if (cast == null) {
            cast = CastPlayerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, cast, REMOTE_TAG).commit();
        }
        // The cast fragment gets the same resolver and video list as the local player.
        cast.setPlaylist(resolver, videos);
        player.stopPlayback();
        // Hiding the local player and showing the cast fragment in one transaction swaps the views
        // in a single step.
        getSupportFragmentManager().beginTransaction().hide(player).show(cast).commit();
    }

    /**
     * Expects the cast fragment that onBeforeRemoteLoad added under REMOTE_TAG to exist.
     */
    @Override
    protected final void onRemoteVideoLoaded(Video video) {
        ((CastPlayerFragment) getSupportFragmentManager().findFragmentByTag(REMOTE_TAG)).updateViews(video);
    }

    @Override
    protected final void onLocalPlayback(boolean notice) {
        // Swaps the cast fragment back out and replays currentVideo locally.
        getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentByTag(REMOTE_TAG)).show(player).commit();
        play(currentVideo);
    }

    /**
     * Close handler for the program info dialog. It only dismisses the dialog and never starts
     * playback.
     */
    private static final class InfoDialogCloseClickListener implements View.OnClickListener {
        final PlayerActivity2 activity;
        final ProgramInfoDialog dialog;

        InfoDialogCloseClickListener(PlayerActivity2 activity, ProgramInfoDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View view) {
            dialog.dismiss();
        }
    }

    /**
     * Play handler for the program info dialog.
     */
    private static final class InfoDialogPlayClickListener implements View.OnClickListener {
        final PlayerActivity2 activity;
        final ProgramInfoDialog dialog;
        final Item item;

        InfoDialogPlayClickListener(PlayerActivity2 activity, ProgramInfoDialog dialog, Item item) {
            this.activity = activity;
            this.dialog = dialog;
            this.item = item;
        }

        @Override
        public final void onClick(View view) {
            // The dialog is dismissed before playback of the item starts, so it does not stay over the
            // player.
            dialog.dismiss();
            activity.playItem(item);
        }
    }

    /**
     * Moves the item list focus to the position found for the given video.
     */
    private static final class FocusVideoRunnable implements Runnable {
        final PlayerActivity2 activity;
        final Video video;

        FocusVideoRunnable(PlayerActivity2 activity, Video video) {
            this.activity = activity;
            this.video = video;
        }

        @Override
        public final void run() {
            // Looks up the index when the runnable runs, so it sees the videos list as it is then;
            // a video not in the list gives -1.
            activity.itemList.setFocusToIndex(PlayerActivity2.findVideoPosition(activity, video));
        }
    }

    /**
     * Receives system UI visibility changes and takes no action on any of them.
     */
    private static final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
        final PlayerActivity2 activity;

        SystemUiVisibilityListener(PlayerActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public final void onSystemUiVisibilityChange(int visibility) {
        }

    }

    /**
     * Receives load-more results for the playlist's parent and swaps the activity's section items
     * and videos for the loaded container's children.
     */
    private static final class LoadMoreObserver implements ItemObserver {
        final PlayerActivity2 activity;

        LoadMoreObserver(PlayerActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public final void onItemChanged(ItemObserver observer, Item item, boolean success) {
            // Only container items are handled; any other item is ignored.
            if (item instanceof ItemContainer) {
                ItemContainer container = (ItemContainer) item;
                new StringBuilder("onLoaded() - loading more finished: ").append(container).append(", size: ").append(container.getItems().size());
                Vector<Item> items = container.getItems();
                // The loader's list is replaced by the container's items, not merged with them.
                activity.loader.items = items;
                // In TV mode the item list is not refreshed here.
                if (!MobileApplication.isTvMode(activity)) {
                    activity.itemList.updateItems();
                }
                // If building the videos fails, videos and the info view keep their previous state.
                try {
                    activity.videos = PlayerActivity2.createVideos(activity, items);
                    // The local player is given the new list together with the existing resolver.
                    activity.player.init(activity.resolver, activity.videos);
                } catch (PlaybackException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Fixes the player frame at its first measured size, so that leaving full screen can restore
     * it.
     */
    private static final class PlayerSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final PlayerActivity2 activity;

        PlayerSizeListener(PlayerActivity2 activity) {
            this.activity = activity;
        }

        @Override
        @TargetApi(value=16)
        public final void onGlobalLayout() {
            // Removed on the first call so the size is captured once. API 16 renamed the removal
            // method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                activity.playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                activity.playerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            // The first measured size becomes explicit layout params, so later layouts keep that size.
            activity.layoutParams = new LinearLayout.LayoutParams(activity.playerView.getMeasuredWidth(), activity.playerView.getMeasuredHeight());
            activity.playerView.setLayoutParams(activity.layoutParams);
        }
    }
}
