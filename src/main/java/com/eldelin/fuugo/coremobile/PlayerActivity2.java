package com.eldelin.fuugo.coremobile;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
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

    private static final String PLAYER_TAG = "com.eldelin.fuugo.core.tag.local.player";
    private static final String REMOTE_TAG = "com.eldelin.fuugo.core.tag.remote.player";
    private static final String YOUTUBE_TAG = "com.eldelin.fuugo.core.tag.youtube.player";
    private static final String CHANNEL_SELECTOR_TAG = "com.eldelin.fuugo.core.tag.channel.selector.2";

    // the video selector, the section it shows and the videos made from that section's items
    GallerySectionLayout itemList;
    Section loader;
    Vector<Video> currentInfo = new Vector<Video>();

    BasePlayerFragment player;
    MediaResolver resolver = null;
    private Video currentVideo2 = null;
    private YouTubePlayerFragment youTube = null;

    // the player frame, kept at its first measured size outside full screen
    View playerView;
    LinearLayout.LayoutParams layoutParams;
    private boolean fullScreen = false;

    private ContentLoader addressResolver = null;
    private PlaybackObserver loadMoreLoader = null;
    private PlayerActivity2$7 loadMoreListener = null;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validateIntentAddress();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player2);

        playerView = findViewById(R.id.fragment_resizer);
        playerView.getViewTreeObserver().addOnGlobalLayoutListener(new PlayerActivity2$9(this));
        itemList = (GallerySectionLayout) findViewById(R.id.video_selector);
        itemList.setMediaItemSelectionListener(this);
        itemList.setLoadMoreListener(this);
        // the gallery asks for more once its last item is focused, which it reports only to a focus listener
        itemList.setMediaItemFocusListener(new SectionView.MediaItemFocusListener() {
            @Override
            public void onItemFocused(Item item) {
            }
        });

        player = (BasePlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_TAG);
        if (player == null) {
            player = MobileApplication.isTvMode(this) ? TvPlayerControlsFragment.newInstance() : MediaPlayerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, player, PLAYER_TAG).commit();
        }
        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        // YouTube items play in the YouTube player, over the (idle) local one.
        if (config.contextKey.contains(".youtube.")) {
            youTube = (YouTubePlayerFragment) getSupportFragmentManager().findFragmentByTag(YOUTUBE_TAG);
            if (youTube == null) {
                youTube = YouTubePlayerFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, youTube, YOUTUBE_TAG).hide(player).commit();
            }
        }

        // Only the octo HLS contexts resolve their streams through the octo front end.
        if (config.contextKey.startsWith("com.eldelin.fuugo.core.player.context.octo.hls.")) {
            MobileApplication app = (MobileApplication) getApplication();
            resolver = app.findFrontEnd(app.getOctoFrontEndId());
        }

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
        addressResolver.listener = this;
        try {
            addressResolver.sections = ((MobileApplication) getApplication()).getHomeScreenItems();
        } catch (LoaderException e) {
            e.printStackTrace();
            showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3026));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (loadMoreLoader != null) {
            loadMoreLoader.addListener(loadMoreListener);
        }
        if (isAppReady()) {
            onResumeComplete();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_hide_navigation_bar", false)) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new PlayerActivity2$6(this));
        }
        startAnalyticsReporting();
    }

    @Override
    protected final void onResumeComplete() {
        super.onResumeComplete();
        // The playlist is resolved once; returning to the screen keeps it.
        if (currentInfo.isEmpty() && addressResolver.hasSections()) {
            addressResolver.resolveContent(getDataAddress());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (addressResolver != null) {
            addressResolver.load();
        }
        if (loadMoreLoader != null) {
            loadMoreLoader.onStarted();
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
            showPlaylist(item, ((ItemContainer) item).getItems());
        } else {
            Vector<Item> items = new Vector<Item>();
            items.add(item);
            showPlaylist(null, items);
        }
    }

    @Override
    public final void onContent(Section section) {
        showPlaylist(section instanceof LoadMoreSection ? ((LoadMoreSection) section).parentItem : null, section.getItems());
    }

    @Override
    public final void onError(String message) {
        getSupportFragmentManager().beginTransaction().hide(player).commit();
        showErrorMessage(message);
    }

    private void showPlaylist(Item parent, Vector<Item> items) {
        try {
            currentInfo = createInfo(this, items);
            loader = parent != null ? new LoadMoreSection(parent, "load-more-selector", items) : new Section(Item.ItemType.PLAYLIST, 0, "vod-selector", items);
            loader.cardLayout = ((PlayerConfig) getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config")).layout;
            itemList.setSection(loader);
            itemList.start();
            player.init(resolver, currentInfo);
            if (youTube != null) {
                youTube.onVideosLoaded(resolver, currentInfo);
            }
            play(findSelectedVideo());
        } catch (PlaybackException e) {
            e.printStackTrace();
            onError(e.getMessage());
        }
    }

    /** The videos of the items; an empty list has none to play. */
    static Vector<Video> createInfo(PlayerActivity2 activity, Vector<Item> items) throws PlaybackException {
        if (items.isEmpty()) {
            throw new PlaybackException(activity.getResources().getString(R.string.info_nocontent));
        }
        MobileApplication app = (MobileApplication) activity.getApplication();
        return VideoFactory.createVideos(items, app.getAllItems(), app.streamKeyProvider);
    }

    /** The video of the address's selected or content item, else the first video. */
    private Video findSelectedVideo() {
        int id = getDataAddress().getSelectedOrContent();
        for (Video video : currentInfo) {
            if (video.getItemId() == id) {
                return video;
            }
        }
        return currentInfo.firstElement();
    }

    static int findVideoPosition(PlayerActivity2 activity, Video video) {
        return activity.currentInfo.indexOf(video);
    }

    private Item findMediaItemForVideo(Video video) {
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
        currentVideo2 = video;
        if (youTube != null) {
            youTube.onVideoSelected(video);
        } else {
            player.requestPlayback(video);
        }
    }

    /** Plays the item's video when it is in the playlist. */
    final void playItem(Item item) {
        for (Video video : currentInfo) {
            if (video.getItemId() == item.getId()) {
                play(video);
                return;
            }
        }
    }

    @Override
    public final void onLoadMore() {
        if (loader instanceof LoadMoreSection) {
            Item parent = ((LoadMoreSection) loader).parentItem;
            if (loadMoreLoader == null) {
                loadMoreLoader = new BackgroundLoader();
                loadMoreListener = new PlayerActivity2$7(this);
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
        removeFragment(CHANNEL_SELECTOR_TAG);
        if (item.isPlayable()) {
            playItem(item);
        } else {
            ProgramInfoDialog.ProgramInfoArgs args = new ProgramInfoDialog.ProgramInfoArgs(item);
            args.clickableEpgEnabled = getResources().getBoolean(R.bool.cfg_clickable_epg_enabled);
            ProgramInfoDialog dialog = ProgramInfoDialog.newInstance(args);
            dialog.onPlayClickListener = new PlayerActivity2$4(this, dialog, item);
            dialog.onPlayFromBeginningClickListener = new PlayerActivity2$3(this, dialog);
            dialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.media.item.info");
        }
    }

    @Override
    protected final void onAddressChanged(DataAddress address) {
        playItem(findItemById(address.content));
    }

    public void onShowChannelSelectorClick(View view) {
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
        return findMediaItemForVideo(currentVideo2);
    }

    public final boolean isBackendEpgEnabled() {
        Section section = findSection(getDataAddress());
        return section instanceof EpgSection && ((EpgSection) section).hasEpg;
    }

    public final boolean isCommentsEnabled() {
        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        return config.isControls() && ((MobileApplication) getApplication()).findPluginById("twitter4j") != null;
    }

    // == PlaylistListener ===================================================================== //

    @Override
    public final void playNextItem() {
        int next = currentInfo.indexOf(currentVideo2) + 1;
        if (next > 0 && next < currentInfo.size()) {
            play(currentInfo.get(next));
        }
    }

    @Override
    public final void onItemLoaded(Video video) {
        if (video instanceof VideoItem) {
            ((MobileApplication) getApplication()).scheduleUserUpdate((VideoItem) video);
        }
        trackVideoPlay(video);
    }

    /** The player asks to play the video: it plays once its item is authorized. */
    @Override
    public final void onItemCleared(final Video video) {
        authorize(findMediaItemForVideo(video), new AuthorizationCallback() {
            @Override
            public void onResult(AuthorizationResult result) {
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
        currentVideo2 = video;
        handler.post(new PlayerActivity2$5(this, video));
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
        fullScreen = !fullScreen;
        itemList.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        if (fullScreen) {
            playerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            player.enterFullScreen();
        } else {
            playerView.setLayoutParams(layoutParams);
            player.enterDetailScreen();
        }
    }

    /** The resume position of the video's item (smart memory), 0 when it has none. */
    @Override
    public final int indexOf(Video video) {
        Item item = findMediaItemForVideo(video);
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
        player.stopPlayback();
        DataAddress address = getDataAddress();
        onPostAuthorization(result, DataAddress.forContentItem(address.page, address.section, video.getItemId()), resumePosition);
    }

    // == casting: the cast fragment shows what the receiver plays ============================ //

    @Override
    protected final void onBeforeRemoteLoad() {
        CastPlayerFragment cast = (CastPlayerFragment) getSupportFragmentManager().findFragmentByTag(REMOTE_TAG);
        if (cast == null) {
            cast = CastPlayerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, cast, REMOTE_TAG).commit();
        }
        cast.setPlaylist(resolver, currentInfo);
        player.stopPlayback();
        getSupportFragmentManager().beginTransaction().hide(player).show(cast).commit();
    }

    @Override
    protected final void onRemoteVideoLoaded(Video video) {
        ((CastPlayerFragment) getSupportFragmentManager().findFragmentByTag(REMOTE_TAG)).updateViews(video);
    }

    @Override
    protected final void onLocalPlayback(boolean notice) {
        getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentByTag(REMOTE_TAG)).show(player).commit();
        play(currentVideo2);
    }
}
