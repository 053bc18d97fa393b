/*
 * Runs playback for one piece of content chosen by the launching Intent, whose PlayerConfig must
 * be present and whose context key picks the layout and the local player fragment (native or
 * YouTube). A cast fragment is used instead for remote playback, and playerFragment always points
 * at the active one. onCreate and onStartupComplete set up the fragment, player options and a
 * ContentLoader. onStart, through onResumeComplete, asks that loader to resolve the current
 * DataAddress. The onContent callbacks then turn the delivered items into Videos, build a selector
 * Section and start playback. Later callbacks from the fragment handle video switches, the EPG
 * dialog, load-more, authorization and a repeating age check, all sharing mediaItems, videos,
 * selectedVideo and currentContainer.
 */
package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.TypedItemContainer;
import com.eldelin.fuugo.content.model.page.sections.EpgSection;
import com.eldelin.fuugo.content.model.page.sections.LoadMoreSection;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.sections.Section.CardLayout;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader.LoaderException;
import com.eldelin.fuugo.video.VideoFactory;
import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.account.PlayTracker;
import com.eldelin.fuugo.core.ui.dialogs.AlertDialogListener;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.core.utils.ContentLoader;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.ui.channelselector.EpgDialogFragment;
import com.eldelin.fuugo.coremobile.ui.curtain.CurtainBuilder;
import com.eldelin.fuugo.coremobile.ui.player.CastPlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player.NativePlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player.PlayerControl;
import com.eldelin.fuugo.coremobile.ui.player.PlayerFragment.AgeGate;
import com.eldelin.fuugo.coremobile.ui.player.PlayerFragmentCallback;
import com.eldelin.fuugo.coremobile.ui.player.PlayerOptions;
import com.eldelin.fuugo.coremobile.ui.player.PlayerSettings;
import com.eldelin.fuugo.coremobile.ui.player.PlayerView;
import com.eldelin.fuugo.coremobile.ui.player.YouTubePlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player2.PlaybackException;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.model.VideoItem;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.utils.Error;
import com.caltelix.player.PlayerTrackerHub;
import com.caltelix.player.base.PlayerTracker;
import com.caltelix.player.state.PlayerProperties;

import java.util.Date;
import java.util.Vector;

/**
 * Serves as the ContentLoader's listener, the player fragment's age gate and its general callback,
 * so most public methods here are called by the fragment or the loader rather than by the activity
 * itself.
 */
public class PlayerActivity extends CastPlayerActivity implements ContentLoader.ContentListener, AgeGate, PlayerFragmentCallback {

    /**
     * Created in onStartupComplete and null before that; onStop checks for null, while
     * onResumeComplete and updateTitleForVideo assume startup has already run.
     */
    private ContentLoader addressResolver = null;

    /**
     * When true, onStartupComplete creates the loader but gives it no listener or sections, so no
     * content callback reaches this activity.
     */
    private boolean dataLoadDisabled = false;
    /**
     * Items behind the current playlist, replaced on each content delivery; findMediaItemForVideo
     * maps a Video back to one of these by id.
     */
    private Vector<Item> mediaItems = new Vector<>();

    /**
     * Built from mediaItems by createVideos; onResumeComplete treats an empty vector as content
     * not yet loaded.
     */
    private Vector<Video> videos = new Vector<>();
    /**
     * The video to start or now playing, set from the address on load and by onVideoChanged;
     * DelayedAgeCheck and getCurrentItem read it.
     */
    Video selectedVideo = null;

    /**
     * Created lazily in hideControls; once it exists, onBackPressed reports RESULT_OK instead of
     * RESULT_CANCELED.
     */
    private PlaybackObserver loadMoreLoader = null;

    /**
     * Detached in onStop and reattached in onStart, so load-more results only arrive while the
     * activity is started.
     */
    private ItemObserver loadMoreListener = null;

    /**
     * Bound to the looper of the thread that creates the activity; it carries the DelayedAgeCheck
     * chain and the login-cancel dialog, and cancelPendingCallbacks clears everything on it.
     */
    Handler handler = new Handler();

    /**
     * Either the local or the remote fragment, reassigned by onLocalPlayback and
     * onBeforeRemoteLoad; nearly every callback dereferences it, so one of those must have run
     * first.
     */
    PlayerView playerFragment;

    /**
     * Cleared by onAuthCancelled so that the next content delivery with videos skips
     * startWhenReady; that delivery sets it back to true.
     */
    private boolean autoPlay = true;
    /**
     * The selector section handed to the fragment with the playlist; rebuilt by every onContent
     * and onContentReady call.
     */
    private Section currentContainer;

    /**
     * Created once per activity instance in onCreate and released through its tracker in
     * onDestroy.
     */
    private PlayerTrackerHub analyticsSession;
    private PlayerTracker analyticsTracker;

    private PlayerProperties analyticsParams = new PlayerProperties();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new StringBuilder("onCreate() - ").append(this);

        // The field starts null, so this block runs once per instance; applyConfig is called
        // before attach, so the tracker has its properties when it is bound to the application
        // context.
        if (analyticsSession == null) {
            analyticsSession = new PlayerTrackerHub();
            analyticsTracker = analyticsSession.tracker;
            analyticsParams
                    .setProperty("customerKey", "<Customer Key>")
                    .setProperty("userId", "streamlyzer")
                    .setProperty("movieId", "123123")
                    .setProperty("movieCategory", "Drama")
                    .setProperty("live", "f")
                    .setProperty("seasonId", "Unset")
                    .setProperty("playerPlatformVersion", "Android Exoplayer")
                    .setProperty("mediaPlayerVersion", "Exoplayer r2.2.0")
                    .setProperty("streamingServerName", "Jwplayer Server");

            analyticsTracker.applyConfig(analyticsParams);
            analyticsTracker.attach(getApplicationContext().getApplicationContext());
            analyticsTracker.getElapsedMinutes();
        }

        validateIntentAddress();

        // Keeps the screen on for as long as this window is shown.
        this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);

        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        String context = config.contextKey;

        // Four context keys share the native layout, and the legacy flag picks the variant with a
        // list selector; for example, a media.player.live context with isLegacy false gets
        // fragment_native_player.
        if (context.equals("com.eldelin.fuugo.core.player.context.octo.hls.vod") || context.equals("com.eldelin.fuugo.core.player.context.octo.hls.live") || context.equals("com.eldelin.fuugo.core.player.context.media.player.vod") || context.equals("com.eldelin.fuugo.core.player.context.media.player.live")) {
            if (config.isLegacy()) {
                setContentView(R.layout.fragment_native_player_list_selector);
            } else {
                setContentView(R.layout.fragment_native_player);
            }

        } else if (context.equals("com.eldelin.fuugo.core.player.context.youtube.live") || context.equals("com.eldelin.fuugo.core.player.context.youtube.vod")) {

            setContentView(R.layout.fragment_youtube_android_api_player);

        } else {
            // Any other context key aborts creation, so later code that switches on the context
            // only ever sees these six keys.
            throw new IllegalArgumentException("Unknown config: " + context);
        }

        // LOCAL attaches the local fragment without starting playback (resume is false); any other
        // location attaches the cast fragment instead.
        if (playbackLocation == ChromeCaster.CastMode.LOCAL) {
            onLocalPlayback(false);
        } else {
            onBeforeRemoteLoad();
            // The YouTube layout has no PlayerControl: there the id finds the mini controller's seek bar.
            View control = findViewById(R.id.player_control);
            if (control instanceof PlayerControl) {
                ((PlayerControl) control).hideControls();
            }
        }

        config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        applyOctoSource(config.contextKey);

        // Startup work runs here only when isAppReady already reports true.
        if (isAppReady()) {
            onStartupComplete();
        }

        hideNavigationBar();

        setupMiniController();
    }

    /**
     * Runs the superclass checks first, then requires the player config that onCreate and most
     * other methods read without null checks.
     */
    @Override
    protected final void validateIntentAddress() {
        super.validateIntentAddress();
        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");

        if (config == null) {
            throw new IllegalArgumentException("Missing mandatory Intent param: com.eldelin.fuugo.core.extras.id.player.config");
        }
    }

    /**
     * Only the two octo HLS contexts get a player listener, taken from the application's front end
     * for its octo front end id; the media.player contexts use the same native fragment without
     * one. playerFragment must already be set.
     */
    private void applyOctoSource(String context) {
        if (context.equals("com.eldelin.fuugo.core.player.context.octo.hls.vod") || context.equals("com.eldelin.fuugo.core.player.context.octo.hls.live")) {
            MobileApplication app = (MobileApplication) getApplication();
            playerFragment.setPlayerListener(app.findFrontEnd((app.getOctoFrontEndId())));
        }
    }

    /**
     * Builds the PlayerOptions curtain list from the config flags and the current section, hands
     * it to the fragment, then creates the ContentLoader that onResumeComplete will use.
     */
    @Override
    protected final void onStartupComplete() {
        super.onStartupComplete();

        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");

        PlayerOptions options = new PlayerOptions();

        if (config.isSubtitles()) {
            options.addCurtainListener(new CurtainBuilder.CurtainListener(CurtainBuilder.CurtainType.VIDEO_INFO));
        }

        DataAddress address = getDataAddress();
        Section section = findSection(address);
        // Only an EpgSection can report an EPG; any other section, or none, counts as having no
        // EPG.
        boolean hasEpg = section instanceof EpgSection ? ((EpgSection) section).hasEpg : false;

        // With an EPG and the resource flag on, the options are locked and hidden; the captions
        // flag additionally adds a mini EPG curtain.
        if (hasEpg && getResources().getBoolean(R.bool.cfg_show_epg_button)) {
            if (config.isCaptions()) {
                options.addCurtainListener(new CurtainBuilder.CurtainListener(CurtainBuilder.CurtainType.MINI_EPG));
            }

            options.locked = true;
            options.visible = false;
        }

        // Each item of the current section gets its own WEBVIEW curtain, so a section of three
        // items adds three curtains; no section adds none.
        Vector<Item> epgItems = showEpgMiniDialog();

        if (epgItems != null) {
            for (Item item : epgItems) {
                options.addCurtainListener(new CurtainBuilder.CurtainListener(CurtainBuilder.CurtainType.WEBVIEW, item));
            }
        }

        // The sharing curtain is added only when the application has this plugin resource and the
        // config enables controls.
        Resource res = ((MobileApplication) getApplication()).findPluginById("twitter4j");

        if (res != null && config.isControls()) {
            // add Curtain interactivity
            options.addCurtainListener(new CurtainBuilder.TwitterParam(res));
        }

        options.forced = getResources().getBoolean(R.bool.cfg_sharing_enabled);

        // The options are set before the loader exists, so they are in place before any content
        // can be delivered.
        playerFragment.setPlayerOptions(options);

        addressResolver = new ContentLoader();

        if (!dataLoadDisabled) {
            addressResolver.listener = this;

            try {
                // getHomeScreenItems can throw LoaderException; then the error dialog with code
                // 3026 is shown and the title is left unchanged, while the loader still has this
                // activity as its listener.
                addressResolver.sections = ((MobileApplication) getApplication()).getHomeScreenItems();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_actionbar_player));
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    getSupportActionBar().setDisplayUseLogoEnabled(false);
                }

                updateTitleForVideo(null);

            } catch (LoaderException e) {
                e.printStackTrace();
                showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3026));
            }
        }
    }

    /**
     * The title is the name of the item at the current address; with a video, a slash and that
     * video's URL are appended, so "News" becomes "News/" followed by the URL. It relies on
     * addressResolver from onStartupComplete.
     */
    private void updateTitleForVideo(Video video) {
        if (getSupportActionBar() != null) {
            DataAddress address = getDataAddress();
            String label = addressResolver.findItem(address).name;

            if (video != null) {
                label += "/" + video.getVideoItem().getUrl();
            }

            setActionBarTitle(label);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        configureOptionsMenu(menu);
        return true;
    }

    /**
     * Returns the items of the section at the current address, or null when no section matches;
     * used for WEBVIEW curtains and for a container's relatedItems.
     */
    private Vector<Item> showEpgMiniDialog() {
        DataAddress address = getDataAddress();
        Section section = findSection(address);
        return section != null ? section.getSectionItems() : null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Content resolution starts from here only when the app is ready.
        if (isAppReady()) {
            onResumeComplete();
        }

        // The system UI visibility listener API needs API level 14 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            boolean autoHideNavBar = p.getBoolean("auto_hide_navigation_bar", false);

            if (autoHideNavBar) {
                // Reacts only when the reported flags are exactly SYSTEM_UI_FLAG_VISIBLE (zero),
                // calling onControlsHidden; any other value is ignored.
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public final void onSystemUiVisibilityChange(int code) {
                        if (code != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                            if (code == View.SYSTEM_UI_FLAG_VISIBLE) {
                                playerFragment.onControlsHidden();
                            }
                        }
                    }
                });
            } else {
                // Clears any listener left from an earlier start when the preference is now off.
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
            }
        }

        // Reattaches the load-more listener that onStop detached.
        if (loadMoreLoader != null) {
            loadMoreLoader.addListener(loadMoreListener);
        }

        // Paired with stopAnalyticsReporting in onStop.
        startAnalyticsReporting();

        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");

        // Controls start shown unless looping is on; a looping config shows them only when low
        // latency is also set.
        if (!config.isLooping()) {
            playerFragment.onControlsShown();
        } else if (config.isLowLatency()) {
            playerFragment.onControlsShown();
        } else {
            playerFragment.onControlsHidden();
        }
    }

    /**
     * Resolves the current address only while no videos are loaded and the loader has sections, so
     * a stop and restart with a loaded playlist does not reload it.
     */
    @Override
    protected final void onResumeComplete() {
        super.onResumeComplete();

        if (videos.isEmpty() && addressResolver.hasSections()) {
            DataAddress address = getDataAddress();
            addressResolver.resolveContent(address);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onContent(Item item) {
        final Vector<Item> itemList = new Vector<>();
        // Only the selector container is rebuilt here, from an empty list; videos, selection and
        // playback are left as they were.
        currentContainer = createContainer(item.getItemType(), item, itemList);
    }

    @Override
    public final void onContentReady(Item item) {
        new StringBuilder("onDataAvailable() - ").append(item);

        try {
            // A non-expandable container supplies its children as the playlist and itself as
            // parent. Any other item becomes a one-item playlist with no parent, which for CLIP or
            // PLAYLIST gives a plain "vod-selector" section instead of a LoadMoreSection.
            if (item instanceof ItemContainer && !item.isExpandable()) {
                final ItemContainer container = (ItemContainer) item;
                final Vector<Item> itemList = container.getItems();
                currentContainer = createContainer(item.getItemType(), item, itemList);
                mediaItems = itemList;

            } else {
                final Vector<Item> itemList = new Vector<>();
                itemList.add(item);

                currentContainer = createContainer(item.getItemType(), null, itemList);
                mediaItems = itemList;
            }

            warnAboutMisconfigurations(mediaItems);

            // An empty item list makes createVideos throw, which ends in onError hiding the
            // player.
            videos = createVideos(mediaItems);
            selectedVideo = findSelectedVideo(videos);

            // Playback starts only when videos exist and autoPlay is set; autoPlay is reset
            // afterwards so one cancelled authorization skips just one delivery.
            if (!videos.isEmpty()) {
                if (autoPlay) {
                    playerFragment.startWhenReady(currentContainer, selectedVideo, videos);
                }
                autoPlay = true;
            }

        } catch (PlaybackException e) {
            e.printStackTrace();
            new StringBuilder("... - ERROR - unable to create videos: ").append(item);
            onError(e.getMessage());
        }
    }

    /**
     * Same flow as onContentReady, but the playlist is the section's items and the parent comes
     * only from a LoadMoreSection.
     */
    @Override
    public final void onContent(Section section) {
        new StringBuilder("onDataAvailable() - ").append(section);

        try {
            mediaItems = section.getItems();

            videos = createVideos(mediaItems);
            selectedVideo = findSelectedVideo(videos);

            Item parent = null;

            // Keeping the parent makes createContainer build a LoadMoreSection again for CLIP and
            // PLAYLIST items, which hideControls needs for loading more.
            if (section instanceof LoadMoreSection) {
                LoadMoreSection lms = (LoadMoreSection) section;
                parent = lms.parentItem;
            }

            // createVideos above throws for an empty list, so firstElement() is only reached with
            // at least one item.
            currentContainer = createContainer(mediaItems.firstElement().getItemType(), parent, mediaItems);

            warnAboutMisconfigurations(mediaItems);

            if (!videos.isEmpty()) {
                if (autoPlay) {
                    playerFragment.startWhenReady(currentContainer, selectedVideo, videos);
                }

                autoPlay = true;
            }

        } catch (PlaybackException e) {
            e.printStackTrace();
            new StringBuilder("... - ERROR - unable to create videos: ").append(section);
            onError(e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Vector<Video> createVideos(Vector<Item> items) throws PlaybackException {
        // An empty input throws with the localized no-content text. Otherwise VideoFactory builds
        // the videos using all application items and the stream key provider; a count that differs
        // from the item count only produces messages and is returned as is, so the result can be
        // shorter than the input.
        Vector<Video> videos = null;

        if (items.size() == 0) {
            String text = getResources().getString(R.string.info_nocontent);
            throw new PlaybackException(text);
        }

        videos = VideoFactory.createVideos(items, ((MobileApplication) getApplication()).getAllItems(), ((MobileApplication) getApplication()).streamKeyProvider);

        new StringBuilder("createVideos() - videos: ").append(videos.size());

        if (items.size() != videos.size()) {
            new StringBuilder("... - ERROR - items: ").append(items);
            new StringBuilder("... - ERROR - videos: ").append(videos);
        }

        return videos;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Video findSelectedVideo(Vector<Video> videos) {
        // Matches the address's selected-or-content id against each video's item id; with item ids
        // 10, 11, 12, id 11 selects the second video, while id 99 falls back to the first. The
        // result is null only for an empty list.
        Video video = null;
        int index = getDataAddress().getSelectedOrContent();

        for (Video v : videos) {
            if (v.getItemId() == index) {
                video = v;
                break;
            }
        }

        if (video == null && videos.size() > 0) {
            video = videos.firstElement();
        }

        return video;
    }

    /**
     * Compares the router's config for each item with the Intent's config by context key; a
     * mismatch only builds messages and does not change playback.
     */
    private void warnAboutMisconfigurations(Vector<Item> items) {
        PlayerConfig expected = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");

        new StringBuilder("warnAboutMisconfigurations() - expected config: ").append(expected);

        for (Item item : items) {
            PlayerConfig config = ActivityRouter.selectPlayerConfig(item);

            if (config.contextKey.compareTo(expected.contextKey) != 0) {
                new StringBuilder("... ... - item: ").append(item);
                new StringBuilder("... ... - item config:     ").append(config);
            }
        }
    }

    /**
     * Hides the active fragment with a transaction and then shows the message; commit schedules
     * the hide rather than running it at once.
     */
    @Override
    public final void onError(String message) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(playerFragment.asFragment());
        transaction.commit();
        showErrorMessage(message);
    }

    /**
     * SEARCH takes the real type from the item, which must then be a TypedItemContainer. CLIP and
     * PLAYLIST get a gallery with a parent-based LoadMoreSection when an item is given. MOVIE and
     * LIVESTREAM get fixed card layouts. Any other type throws UnsupportedOperationException,
     * which the content callbacks do not catch, since they catch only PlaybackException.
     */
    private Section createContainer(ItemType type, Item item, Vector<Item> items) {
        Section container = null;
        ItemType containerType = type;

        if (containerType == ItemType.SEARCH) {
            containerType = ((TypedItemContainer) item).getContainerType();
        }

        if (containerType == ItemType.CLIP || containerType == ItemType.PLAYLIST) {
            if (item != null) {
                container = new LoadMoreSection(item, "load-more-selector", items);
            } else {
                container = new Section(ItemType.PLAYLIST, 0, "vod-selector", items);
            }

            container.style = "gallery";

            PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");

            // A primary config derives the card layout from the first item's images, or from the
            // parent when the list is empty; otherwise the config's own layout is used.
            if (config.isPrimary()) {
                if (!items.isEmpty()) {
                    container.cardLayout = selectThumbnailStyle(items.firstElement());
                } else {
                    container.cardLayout = selectThumbnailStyle(item);
                }
            } else {
                container.cardLayout = config.layout;
            }

            container.relatedItems = showEpgMiniDialog();

        } else if (containerType == ItemType.MOVIE) {
            container = new Section(ItemType.PLAYLIST, 0, "movie-selector", items);
            container.style = "gallery";

            container.cardLayout = CardLayout.SMALL_2_TO_3_L2;

            container.relatedItems = showEpgMiniDialog();

        } else if (containerType == ItemType.LIVESTREAM) {
            container = new Section(ItemType.LIVESTREAM, 0, "livestream-selector", items);

            container.relatedItems = showEpgMiniDialog();

            final PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
            if (config.isLegacy()) {
                container.cardLayout = CardLayout.MOLECULAR_16_TO_9_L3;
            } else {
                container.cardLayout = CardLayout.TINY_16_TO_9_L2;
            }

        } else {
            throw new UnsupportedOperationException("Unsupported content type: " + containerType);
        }

        return container;
    }

    /**
     * Only an item with a poster but no thumbnail gets the 2:3 card; both images, or neither, keep
     * the 16:9 default.
     */
    private static CardLayout selectThumbnailStyle(Item item) {
        final boolean hasThumb = item.hasImage(ImageType.THUMBNAIL);
        final boolean hasPoster = item.hasImage(ImageType.POSTER);

        CardLayout cardStyle = CardLayout.SMALL_16_TO_9_L12;

        if (!hasThumb && hasPoster) {
            cardStyle = CardLayout.LILLIPUTIAN_2_TO_3_L5;
        }

        return cardStyle;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void showControls() {
        // ignored, explicitly
    }

    /**
     * Only disabling has an effect, by hiding the navigation bar; enabling does nothing here.
     */
    @Override
    public final void setControlsEnabled(boolean enabled) {
        if (!enabled) {
            hideNavigationBar();
        }
    }

    @Override
    public final void onVideoChanged(Video video) {
        new StringBuilder("onVideoSelected() - ").append(video);

        // 1. Forget play/age verification pass for the currently playing item...
        final Item currentItem = findMediaItemForVideo(selectedVideo);
        if (currentItem instanceof Channel) {
            new StringBuilder("forgetAgeVerifyExpiryDate() - ").append(currentItem);
            ((Channel) currentItem).setAgeVerifyExpiry((Date) null);
        }

        // 2. ... then switch to the new item
        selectedVideo = video;

        // Remote playback is stopped before the fragment is asked to play the new item, by its
        // item id.
        stopRemotePlayback();
        playerFragment.requestPlayback(video.getItemId());
    }

    @Override
    public final void onVideoStarted(Video video) {
        updateTitleForVideo(video);
    }

    @Override
    public final void onVideoFinished(Video video) {
        // The user update is scheduled for selectedVideo, not for the video argument, and only
        // when it is a VideoItem.
        new StringBuilder("onPlaybackStarted() - ").append(video);

        final Item itemStarted = this.findMediaItemForVideo(video);

        if (selectedVideo instanceof VideoItem) {
            ((MobileApplication) getApplication()).scheduleUserUpdate((VideoItem) selectedVideo);
        }

        // Start the delayed task that re-checks the age verification.
        if (itemStarted instanceof Channel && ((MobileApplication) getApplication()).sessionHandler.isAgeVerificationRequired()) {
            // Cancelling first keeps a single DelayedAgeCheck chain running; post runs the first
            // check on the next loop pass, and each pass re-posts itself.
            cancelPendingCallbacks();
            DelayedAgeCheck delayedAgeCheck = new DelayedAgeCheck();

            handler.post(delayedAgeCheck);
        }

        trackVideoPlay(video);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU is consumed without calling super. Every other key goes to super, and then only
        // BACK and ESCAPE report consumed, whatever super returned.
        boolean consumed = true;

        if (keyCode != KeyEvent.KEYCODE_MENU) {
            super.onKeyDown(keyCode, event);

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    break;

                default:
                    consumed = false;
                    break;
            }
        }

        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // BACK and ESCAPE are handled below; super.onKeyUp would call onBackPressed a second time.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            super.onKeyUp(keyCode, event);
        }

        // Center, Enter and Menu hide the controls and count as consumed only while not buffering;
        // during buffering they return false. All other keys, apart from BACK and ESCAPE, return
        // false.
        boolean consumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                onBackPressed();
                consumed = true;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                boolean buffering = playerFragment.isBuffering();

                if (!buffering) {
                    playerFragment.onControlsHidden();
                }

                consumed = !buffering;
                break;
        }

        return consumed;
    }

    @Override
    public void onEpgButtonClick() {
        // Shares the click path, with no view, so both triggers open the same dialog.
        onShowEpgClick(null);
    }

    public void onShowEpgClick(View view) {
        boolean pausePlayback = false;

        // Nothing happens while a dialog with this tag is already attached, so repeated clicks
        // cannot stack dialogs. With keep_playback_on_background off, which is its default,
        // onPlaybackStart is called before showing and onPlaybackEnd on dismiss.
        if (getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.epg.vertical") == null) {
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_playback_on_background", false)) {
                pausePlayback = true;
            }

            if (pausePlayback) {
                playerFragment.onPlaybackStart();
            }

            final EpgDialogFragment dialog = EpgDialogFragment.newInstance(mediaItems);
            // A final copy, so the anonymous listener can read the flag.
            final boolean resumeOnDismiss = pausePlayback;

            dialog.listener = new EpgDialogFragment.SelectionListener() {
                @Override
                public final void onDismiss(DialogInterface dialogInterface) {
                    new StringBuilder("onDismiss() - epg dismissed with reason: ").append(selectionType);

                    if (resumeOnDismiss) {
                        PlayerActivity.this.playerFragment.onPlaybackEnd();
                    }

                    // Removes the dialog fragment by its tag. A livestream selection with a
                    // selected item then requests playback by that item's id; any other dismissal
                    // plays nothing new.
                    PlayerActivity.this.removeFragment("com.eldelin.fuugo.core.tag.epg.vertical");

                    if (selectionType == EpgDialogFragment.SelectionType.LIVESTREAM_SELECTED) {
                        if (selectedItem != null) {
                            new StringBuilder("... request playback for: ").append(selectedItem);
                            PlayerActivity.this.playerFragment.requestPlayback(selectedItem.getId());
                        }
                    }
                }

                @Override
                public final void onSelected() {
                    // Dismissing here sends the selection through onDismiss above.
                    dialog.dismiss();
                }
            };

            // The dialog gets the item behind the selected video, or null when none matches.
            dialog.currentItem = findMediaItemForVideo(selectedVideo);
            dialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.epg.vertical");
        }
    }

    @Override
    public void onBackPressed() {
        // While buffering, back only shows the controls and the activity stays open.
        if (playerFragment.isBuffering()) {
            playerFragment.onControlsShown();

        } else {
            Intent intent = new Intent();

            // The result code reports whether load-more was ever set up; the Intent carries no
            // extras.
            if (loadMoreLoader != null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_CANCELED, intent);
            }

            // The application's update task is cancelled only for local playback.
            if (playbackLocation == ChromeCaster.CastMode.LOCAL) {
                ((MobileApplication) getApplication()).cancelUpdateTask();
            }

            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        new StringBuilder("onStop() - ").append(this);

        // Stops the loader, detaches the load-more listener after calling its onStarted, commits
        // the play tracker and stops analytics. Cancelling handler callbacks also ends any
        // DelayedAgeCheck chain and drops a pending login dialog.
        if (addressResolver != null) {
            addressResolver.stop();
        }

        if (loadMoreLoader != null) {
            loadMoreLoader.onStarted();
            loadMoreLoader.removeListener(loadMoreListener);
        }

        if (PlayTracker.isEnabled()) {
            PlayTracker.getInstance().commit();
        }

        stopAnalyticsReporting();
        cancelPendingCallbacks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker was created in onCreate, so it is non-null here.
        analyticsTracker.release();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Item findMediaItemForVideo(Video video) {
        // A linear search of mediaItems by item id; a null video or no match yields null, which
        // callers such as authorize and verifyAge then receive.
        Item item = null;

        if (video != null) {
            for (Item i : mediaItems) {
                if (i.getId() == video.getItemId()) {
                    item = i;
                    break;
                }
            }
        }

        if (item == null) {
            new StringBuilder("getMediaItemForVideo() - unable to find MediaItem for: ").append(video);
        }

        return item;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void showToast(String text) {
        // Shares the text with the default subject through shareText; showSnackbar does the same,
        // and showDialog uses shareFacebook instead.
        String subject = getResources().getString(R.string.sharing_default_subject);
        shareText(subject, text);
    }

    @Override
    public final void showDialog(String text) {
        String subject = getResources().getString(R.string.sharing_default_subject);
        shareFacebook(subject, text);
    }

    @Override
    public final void showSnackbar(String text) {
        String subject = getResources().getString(R.string.sharing_default_subject);
        shareText(subject, text);
    }

    @Override
    public final void handleError(Resource res) {
        openAuth(res);
    }

    @Override
    protected final void onAuthSucceeded() {
        playerFragment.onEpgButtonClick();
    }

    @Override
    protected final void onAuthCancelled() {
        // The next content delivery will then skip automatic playback.
        autoPlay = false;
    }

    @Override
    public final void onMediaItemSelected(Item item) {
        // The item id is widened to long and used as the user id.
        openTwitterUser((long) item.getId());
    }

    @Override
    public final void notifyPlaybackError(Video video, int error, String message) {
        trackOctoshapeError(video, error, message);
    }

    @Override
    public final int getVideoPosition(Video video) {
        // Reads the PROGRESS metadata with a default of 0; an unknown video also yields 0.
        Item item = findMediaItemForVideo(video);
        int pos = 0;

        if (item != null) {
            pos = item.findPosition(MetadataKey.PROGRESS, 0);
        }

        return pos;
    }

    @Override
    public final void hideControls() {
        // Acts only when the fragment's section is a LoadMoreSection. The loader and listener are
        // created once and reused; if the loader holds a property for the parent item, it is
        // cleared.
        Section mediaSection = playerFragment.getMediaSection();

        if (mediaSection instanceof LoadMoreSection) {
            final Item item = ((LoadMoreSection) mediaSection).parentItem;

            if (loadMoreLoader == null) {
                loadMoreLoader = new BackgroundLoader();

                loadMoreListener = new ItemObserver() {
                    @Override
                    public final void onItemChanged(ItemObserver cb, Item result, boolean success) {
                        // Only a container result is used: its items replace the section's items
                        // and the fragment's playlist. A createVideos failure, for example on an
                        // empty result, is caught and printed, leaving the previous playlist in
                        // place.
                        if (result instanceof ItemContainer) {
                            ItemContainer container = (ItemContainer) result;

                            new StringBuilder("onLoaded() - loading more finished: ").append(container).append(", size: ")
                                    .append(container.getItems().size());

                            final Vector<Item> items = container.getItems();
                            playerFragment.getMediaSection().items = items;

                            try {
                                final Vector<Video> videos = createVideos(items);
                                playerFragment.setPlaylist(videos);

                            } catch (PlaybackException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

                loadMoreLoader.addListener(loadMoreListener);
            }

            if (loadMoreLoader.hasProperty(item)) {
                new StringBuilder("loadMoreIfPossible() - ").append(item);
                loadMoreLoader.clearProperty(item);
            }
        }
    }

    @Override
    public final void authorizePlayback(Video video, AuthorizationCallback callback) {
        // Pending work is cleared before authorizing the item behind the video, which may be null
        // when the video is unknown.
        clearPendingTasks();

        final Item item = findMediaItemForVideo(video);

        authorize(item, callback);
    }

    @Override
    public final void playAfterVerification(AuthorizationResult result, Video video, long position) {
        // Only these results stop playback. Every other result, including a pass, leaves it
        // running. onPostAuthorization is called in all cases.
        if (result == AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED || result == AuthorizationResult.SUBSCRIPTION_REQUIRED || result == AuthorizationResult.INVALID_USER || result == AuthorizationResult.ERROR || result == AuthorizationResult.AGE_VERIFICATION_REQUIRED || result == AuthorizationResult.AGE_VERIFICATION_BLOCKED || result == AuthorizationResult.AGE_VERIFICATION_RESTRICTED || result == AuthorizationResult.AGE_VERIFICATION_UNKNOWN_AGE || result == AuthorizationResult.GEO_BLOCKED || result == AuthorizationResult.APP_UPDATE_REQUIRED) {
            new StringBuilder("stopPlaybackIfNeeded() -  stopping playback due to insufficient rights: ").append(result);
            playerFragment.stopPlayback();
        }

        // The address keeps the current page and section but points at this video's item, so
        // onPostAuthorization gets the video that was checked even if the address shows another
        // item.
        DataAddress address = getDataAddress();
        address = DataAddress.forContentItem(address.page, address.section, video.getItemId());

        onPostAuthorization(result, address, position);
    }

    @Override
    protected final void onAddressChanged(DataAddress address) {
        // The address's content id is used as the item id to play.
        playerFragment.requestPlayback(address.content);
    }

    /**
     * Reuses the cast fragment by tag or adds it. If the local fragment is visible, the current
     * playerFragment, which is still the local one at that point, is deactivated and then hidden.
     * Only after that does the reference switch to the cast fragment, which must implement
     * PlayerView.
     */
    @Override
    protected final void onBeforeRemoteLoad() {
        final String fragmentTag = "com.eldelin.fuugo.core.tag.remote.player";

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment == null) {
            fragment = CastPlayerFragment.newInstance();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_resizer, fragment, fragmentTag)
                    .commit();
        }

        final String oldTag = "com.eldelin.fuugo.core.tag.local.player";

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(oldTag);
        if (oldFragment != null && oldFragment.isVisible()) {
            playerFragment.deactivate();

            getSupportFragmentManager().beginTransaction()
                    .hide(oldFragment)
                    .commit();
        }

        playerFragment = (PlayerView) fragment;

        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        applyOctoSource(config.contextKey);

        // A freshly added fragment is not hidden yet, so the show transaction only runs for a
        // reused one.
        if (fragment.isHidden()) {
            getSupportFragmentManager().beginTransaction()
                    .show(fragment)
                    .commit();
        }
    }

    @Override
    protected final void onRemoteVideoLoaded(Video video) {
        // The remote fragment gets the loaded video together with the full playlist.
        playerFragment.updateViews(video, videos);
    }

    @Override
    public final void onLocalPlayback(boolean resume) {
        // Mirrors onBeforeRemoteLoad: the visible remote fragment is hidden, and the local
        // fragment is reused or created. onCreate has already rejected other context keys, so one
        // of the two creation branches applies.
        final String remoteTag = "com.eldelin.fuugo.core.tag.remote.player";

        Fragment remoteFragment = getSupportFragmentManager().findFragmentByTag(remoteTag);
        if (remoteFragment != null && remoteFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .hide(remoteFragment)
                    .commit();
        }

        final String localTag = "com.eldelin.fuugo.core.tag.local.player";

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(localTag);
        if (fragment == null) {
            PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
            String context = config.contextKey;

            if (context.equals("com.eldelin.fuugo.core.player.context.octo.hls.vod") || context.equals("com.eldelin.fuugo.core.player.context.octo.hls.live") || context.equals("com.eldelin.fuugo.core.player.context.media.player.live") || context.equals("com.eldelin.fuugo.core.player.context.media.player.vod")) {

                fragment = NativePlayerFragment.newInstance();

            } else if (context.equals("com.eldelin.fuugo.core.player.context.youtube.live") || context.equals("com.eldelin.fuugo.core.player.context.youtube.vod")) {

                fragment = YouTubePlayerFragment.newInstance();
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_resizer, fragment, localTag)
                    .commit();

        } else if (fragment.isHidden()) {
            getSupportFragmentManager().beginTransaction()
                    .show(fragment)
                    .commit();
        }

        playerFragment = (PlayerView) fragment;

        PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");

        // Settings carry the Intent's config with the controls shown, and are applied every time
        // local playback becomes active.
        PlayerSettings settings = new PlayerSettings();
        settings.config = config;
        settings.controlsVisible = true;

        playerFragment.setPlayerSettings(settings);

        config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        applyOctoSource(config.contextKey);

        // Resuming restarts the current selection and playlist; the views are updated either way,
        // even before any content has loaded.
        if (resume) {
            playerFragment.startWhenReady(currentContainer, selectedVideo, videos);
        }

        playerFragment.updateViews(selectedVideo, videos);
    }

    @Override
    protected final void onLoginSucceeded() {
        playerFragment.setLoading(true);
    }

    @Override
    protected final void onLoginCancelled() {
        playerFragment.setLoading(false);

        // Posting puts the dialog after the current callback; until it runs,
        // cancelPendingCallbacks can drop it. Accept puts the player back into loading, while
        // cancel only dismisses.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                SimpleDialog.SimpleOptions options = new SimpleDialog.SimpleOptions();
                options.header = getResources().getString(R.string.unable_to_play);
                options.body = getResources().getString(R.string.authorization_required_title);
                // The dialog options set size to 0.
                options.size = 0;

                final SimpleDialog dialog = options.createDialog();
                dialog.setListener(new AlertDialogListener() {
                    @Override
                    public final void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public final void onAccept() {
                        dialog.dismiss();
                        playerFragment.setLoading(true);
                    }
                });

                dialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.simple.dialog");
            }
        });
    }

    @Override
    protected final DataAddress createAddressForIndex(int id) {
        // The page and section of the current address are kept.
        DataAddress address = getDataAddress();
        // The id goes where the other forContentItem calls put an item id.
        return DataAddress.forContentItem(address.page, address.section, id);
    }

    @Override
    public final Item getCurrentItem() {
        return findMediaItemForVideo(selectedVideo);
    }

    private void cancelPendingCallbacks() {
        // A null token removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected final void seekToItemPosition(Item item, long position) {
        // Looks up the video by the item's id; an item without a video leaves playback unchanged,
        // otherwise the player restarts at the given position.
        Video video = null;

        for (Video v : videos) {
            if (v.getItemId() == item.getId()) {
                video = v;
                break;
            }
        }

        if (video != null) {
            playerFragment.restartPlayer(video, position);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    /// AgeGate

    @Override
    public final boolean isAgeCheckRequired() {
        return ((MobileApplication) getApplication()).sessionHandler.isAgeVerificationRequired();
    }

    @Override
    public final void verifyThenPlay(Video video, int position, final AgeVerificationCallback callback) {
        new StringBuilder("verifyAgeWithSeekOffset() - ").append(video).append(", ").append(position);

        // Stops the periodic check so it does not run alongside this explicit verification.
        cancelPendingCallbacks();

        final Item item = findMediaItemForVideo(video);

        ((MobileApplication) getApplication()).sessionHandler.verifyAge(item, position, callback);
    }

    /**
     * Checks the item behind the current selection. A pass re-posts this same runnable after 60 *
     * 1000 = 60000 ms. Any other result goes to playAfterVerification with the current position
     * and ends the chain. cancelPendingCallbacks in onStop, onVideoFinished and verifyThenPlay
     * also stops the chain.
     */
    final class DelayedAgeCheck implements Runnable {
        @Override
        public final void run() {
            Item item = findMediaItemForVideo(selectedVideo);

            ((MobileApplication) getApplication()).sessionHandler.verifyAge(item, new AgeVerificationCallback() {
                @Override
                public final void onResult(AuthorizationResult r) {
                    if (r != AuthorizationResult.AGE_VERIFICATION_PASS) {
                        playAfterVerification(r, selectedVideo, playerFragment.getPlaybackPosition());
                    } else {
                        handler.postDelayed(DelayedAgeCheck.this, 60 * 1000L);
                    }
                }
            });
        }
    }
}
