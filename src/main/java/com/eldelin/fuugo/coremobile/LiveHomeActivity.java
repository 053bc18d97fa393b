/*
 * Runs a live-stream screen: a player shown in a framed preview box above a page of sections, plus
 * a flipper of channels that switches the stream. onCreate inflates the layout and attaches a
 * local (native) or remote (cast) player fragment to playerFragment, and onStartupComplete builds
 * the player options, wires the flipper and page layout and creates the ContentLoader.
 * onResumeComplete then asks the loader to resolve the intent's address. The ContentListener
 * callbacks turn the delivered items into mediaItems, videos and currentVideo, fill the flipper
 * and start playback. onResumeComplete needs dataLoader and sectionFlipper, which
 * onStartupComplete sets, and playerFragment is replaced whenever playback moves between local and
 * remote.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.account.PlayTracker;
import com.eldelin.fuugo.core.ui.dialogs.AlertDialogListener;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.core.utils.ContentLoader;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.ui.MediaItemViews;
import com.eldelin.fuugo.coremobile.ui.channelselector.EpgDialogFragment;
import com.eldelin.fuugo.coremobile.ui.curtain.CurtainBuilder;
import com.eldelin.fuugo.coremobile.ui.player.CastPlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player.NativePlayerFragment;
import com.eldelin.fuugo.coremobile.ui.player.PlayerControl;
import com.eldelin.fuugo.coremobile.ui.player.PlayerFragmentCallback;
import com.eldelin.fuugo.coremobile.ui.player.PlayerOptions;
import com.eldelin.fuugo.coremobile.ui.player.PlayerSettings;
import com.eldelin.fuugo.coremobile.ui.player.PlayerView;
import com.eldelin.fuugo.coremobile.ui.player2.PlaybackException;
import com.eldelin.fuugo.coremobile.ui.sections.FlipperSectionLayout;
import com.eldelin.fuugo.coremobile.ui.sections.PageLayout;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.model.VideoItem;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.content.sections.PageSection;
import com.eldelin.fuugo.model.content.sections.types.EpgCapable;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.video.VideoFactory;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.utils.AspectRatio;
import com.eldelin.fuugo.utils.ScaleUtils;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Serves as the ContentLoader's listener, as the player fragment's callback and as the flipper's
 * listener, so loading, playback and channel paging all report back to this activity.
 */
public class LiveHomeActivity extends BaseHomeActivity
		implements ContentLoader.ContentListener, PlayerFragmentCallback, FlipperSectionLayout.FlipperSectionListener {

	/**
	 * Shared fill-parent params that the player area takes in full-screen mode, in place of
	 * previewLayoutParams.
	 */
	private static final LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
	);

	// - UI  -------------------------------------------------------------------- //

	PlayerView playerFragment;
	/**
	 * The player's container. Its layout params switch between the preview size and full size, and
	 * it takes focus in full screen.
	 */
	private View middleAreaRoot;
	/**
	 * Host view for both player fragments, which are added to R.id.fragment_resizer. Its
	 * background and padding draw the preview frame.
	 */
	private View fragmentResizer;
	/**
	 * Hidden in full screen and shown again when leaving it.
	 */
	private View miniPlayerControl;
	/**
	 * Its width is set once, after the first layout pass, from the measured height and a 16:9 card
	 * ratio.
	 */
	ImageView currentlyPlayingLogo;
	private TextView currentlyPlayingTitle;
	/**
	 * This button and the next one are only ever made visible, and only when the flipper reports
	 * more than one page.
	 */
	private View flipperPreviousButton;
	private View flipperNextButton;
	/**
	 * Visible only when the bound section supports EPG, has it enabled and the resource flag
	 * allows the button.
	 */
	private View showEpgButton;
	/**
	 * Holds the page's sections below the player. It is hidden in full screen.
	 */
	private PageLayout pageLayout;

	// - MODEL -----------------------------------------------------------------  //

	private Section livestreamSection;
	/**
	 * Created in onStartupComplete only when not updating. onStop null-checks it because it may
	 * never be created.
	 */
	ContentLoader dataLoader = null;
	/**
	 * Items from the latest content delivery. Videos are mapped back to these items by matching
	 * ids.
	 */
	private Vector<Item> mediaItems = new Vector<Item>();
	/**
	 * Built from mediaItems by createVideos and passed to the player together with currentVideo.
	 */
	Vector<Video> videos = new Vector<Video>();
	/**
	 * The video to play or highlight. It can be null, for example when a selected item has no
	 * matching video.
	 */
	Video currentVideo = null;

	// - STATE -----------------------------------------------------------------  //

	private FlipperSectionLayout sectionFlipper = null;
	/**
	 * Chooses between the two layouts in onToggleViewModeClick, onBackPressed and onKeyUp.
	 */
	private boolean fullScreenMode = false;
	/**
	 * Computed once in onCreate and reapplied on every exit from full screen.
	 */
	private LinearLayout.LayoutParams previewLayoutParams = null;
	/**
	 * Set to the found page's name in onStartupComplete. It is only read by toString.
	 */
	private String currentPage = "INVALID";

	/**
	 * -1 means no pending id. resolveCurrentVideo consumes any other value once, then falls back
	 * to the address content id.
	 */
	private int pendingVideoId = -1;
	/**
	 * Set by onAuthCancelled and cleared by onVideoChanged. While it is set, handleError does not
	 * open authorization.
	 */
	private boolean suppressAutoStart = false;    // true if authorization was cancelled by the user, no auto-start is needed


	// == INITIALIZATION =================================================  //

	@Override
	public String toString() {
		// Identifies the instance by page name, for example "LiveHomeActivity@Page=INVALID" before
		// any page is found.
		return "LiveHomeActivity@Page=" + currentPage;
	}

	/**
	 * The player fragment must be chosen before configurePlayerForContext runs, because that
	 * method dereferences playerFragment.
	 */
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		// Throws IllegalArgumentException when the player-config extra is absent, so the later
		// getParcelable calls can assume it exists.
		validateIntentAddress();
		// Keeps the display awake for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_live_home);


		// At this point no content has been loaded, so the local fragment is attached without
		// auto-start (false).
		if (playbackLocation == ChromeCaster.CastMode.LOCAL) {
			onLocalPlayback(false);
		} else {
			// For remote playback the cast fragment becomes playerFragment and the local control
			// bar is hidden.
			onBeforeRemoteLoad();
			PlayerControl controlsBar = (PlayerControl) findViewById(R.id.player_control);
			controlsBar.hideControls();
		}
		PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
		configurePlayerForContext(config.contextKey);

		// configure attributes
		this.middleAreaRoot = findViewById(R.id.activity_video_player_middle_area_root);
		this.middleAreaRoot.setFocusable(true);
		this.fragmentResizer = findViewById(R.id.fragment_resizer);
		this.miniPlayerControl = findViewById(R.id.mini_player_control);
		this.currentlyPlayingLogo = (ImageView) findViewById(R.id.currently_playing_video_logo);
		this.currentlyPlayingTitle = (TextView) findViewById(R.id.currently_playing_video_title);
		this.flipperPreviousButton = findViewById(R.id.flipper_previous);
		this.flipperNextButton = findViewById(R.id.flipper_next);
		this.showEpgButton = findViewById(R.id.show_epg_button);
		this.pageLayout = (PageLayout) findViewById(R.id.section_root);


		// configure layout params to match preview mode behaviour
		final CellStyleFactory factory = CellStyleFactory.getInstance();
		// The preview width asks for 60% of the card factory width, rounded up. For example, a
		// width of 1281 gives ceil(768.6) = 769 before scaling.
		final ScaleUtils.ScaledSize realSize = ScaleUtils.computeScaledSize(
				"livehome",
				(int) Math.ceil(factory.width * 0.6),
				factory.width,
				factory.height
		);
		// Centered fixed-size params. They are kept so that exitFullScreen can restore the same
		// box.
		this.previewLayoutParams = new LinearLayout.LayoutParams(realSize.width, realSize.height);
		this.previewLayoutParams.gravity = Gravity.CENTER;
		this.middleAreaRoot.setLayoutParams(previewLayoutParams);
		// Starts in preview mode, so the frame background and padding are applied at once.
		applyPreviewFrame();


		// size the logo width from the thumbnail aspect ratio
		final ViewTreeObserver vto = this.currentlyPlayingLogo.getViewTreeObserver();
		// A listener can only be added while the observer is alive. Otherwise the logo keeps its
		// XML width.
		if ( vto.isAlive() ) {
			// One-shot listener: it removes itself on the first layout, when the measured height
			// is known, and then sizes the width.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@SuppressWarnings("deprecation")
				@Override
				public final void onGlobalLayout() {
					// removeOnGlobalLayoutListener exists from API 16. Older devices use the
					// deprecated removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						currentlyPlayingLogo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						currentlyPlayingLogo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					// The ratio comes from the MOLECULAR_16_TO_9_L3 card metric, so the logo
					// matches that card's proportions.
					final Metric m = CellStyleFactory.getInstance().createMetric(
							LiveHomeActivity.this, Section.CardLayout.MOLECULAR_16_TO_9_L3, null
					);
					final AspectRatio ratio = MediaItemViews.computeAspectRatio(LiveHomeActivity.this, m);
					final int height = currentlyPlayingLogo.getMeasuredHeight();
					// Example: height 90 and a 16:9 ratio give 90 * (16 / 9.0) = 160. A
					// measured height of 0 yields a width of 0.
					final int width = (int) (height * ((double) ratio.width / ratio.height));
					// Only the width in the layout params is changed. The height stays as
					// measured.
					currentlyPlayingLogo.getLayoutParams().width = width;
				}
			});
		}

		// When the app is already ready, startup completion runs immediately from here.
		if (this.isAppReady()) {
			this.onStartupComplete();
		}

		// Runs last, after the views and the player fragment have been set up above.
		setupMiniController();
	}

	@Override
	protected final void validateIntentAddress() {
		super.validateIntentAddress();
		if (getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config") == null) {
			throw new IllegalArgumentException("Missing mandatory Intent param: com.eldelin.fuugo.core.extras.id.player.config");
		}
	}

	/**
	 * Only the two octo HLS context keys attach a front-end listener to playerFragment. Any other
	 * key leaves the player untouched. A null key throws on equals.
	 */
	private void configurePlayerForContext(final String context) {
		if (context.equals("com.eldelin.fuugo.core.player.context.octo.hls.vod") || context.equals("com.eldelin.fuugo.core.player.context.octo.hls.live")) {
			final MobileApplication application = (MobileApplication) getApplication();
			playerFragment.setPlayerListener(application.findFrontEnd(application.getOctoFrontEndId()));
		}
	}

	/**
	 * Builds the player options from the intent config and the bound section, wires the flipper
	 * and page listeners, and creates the content loader unless an update is in progress.
	 */
	@Override
	public final void onStartupComplete() {
		super.onStartupComplete();

		// === MODEL === //
		final PlayerConfig playerConfig = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
		// The options collect curtain listeners that depend on the config flags, the section and
		// its items.
		final PlayerOptions playerOptions = new PlayerOptions();
		// capture all needed information from the intent here
		if (playerConfig.isSubtitles())
			playerOptions.addCurtainListener(new CurtainBuilder.CurtainListener(CurtainBuilder.CurtainType.VIDEO_INFO));
		// The section bound to the intent address decides whether EPG curtains and the EPG button
		// apply.
		final Section boundSection = findSection(getDataAddress());
		// All three conditions must hold. With captions on, a MINI_EPG curtain is added as well,
		// and the options are locked.
		if (boundSection instanceof EpgCapable && ((EpgCapable) boundSection).epgEnabled && getResources().getBoolean(R.bool.cfg_show_epg_button)) {
			this.showEpgButton.setVisibility(View.VISIBLE);
			if (playerConfig.isCaptions()) {
				playerOptions.addCurtainListener(new CurtainBuilder.CurtainListener(CurtainBuilder.CurtainType.MINI_EPG));
			}
			playerOptions.locked = true;
		} else {
			this.showEpgButton.setVisibility(View.GONE);
		}
		// The player options start with visible set to false.
		playerOptions.visible = false;

		// Adds one WEBVIEW curtain per child item of the bound section. Nothing is added when no
		// section matches.
		final Vector<Item> items = getCurrentSectionItems();
		if (items != null) {
			for (final Item item : items) {
				playerOptions.addCurtainListener(new CurtainBuilder.CurtainListener(CurtainBuilder.CurtainType.WEBVIEW, item));
			}
		}

		// The Twitter curtain is added only when the "twitter4j" plugin resource exists and the
		// controls flag is set.
		final Resource resource = ((MobileApplication) getApplication()).findPluginById("twitter4j");
		if (resource != null && playerConfig.isControls()) {
			playerOptions.addCurtainListener(new CurtainBuilder.TwitterParam(resource));
		}

		// The options go to whichever fragment playerFragment refers to at this moment.
		playerFragment.setPlayerOptions(playerOptions);


		// === VIEWS === //
		this.sectionFlipper = (FlipperSectionLayout) findViewById(R.id.section_flipper);
		// On a channel pick, an idle remote cast is stopped first, then the picked item's video
		// becomes current and playback is requested by the item id.
		this.sectionFlipper.setMediaItemSelectionListener(new SectionView.MediaItemSelectionListener() {
			@Override
			public void onItemSelected(final Item item) {
				// CAST handling
				if (LiveHomeActivity.this.getCastMode() == ChromeCaster.CastMode.REMOTE && LiveHomeActivity.this
						.getCastState() == ChromeCaster.CastState.IDLE) {
					LiveHomeActivity.this.stopRemotePlayback();
					LiveHomeActivity.this.resetMiniController();
				}

				// currentVideo becomes null when the item id has no matching video, but playback
				// is still requested by the item id.
				Video video = null;
				// Linear search by id. The first match wins.
				for (final Video c : videos) {
					if (c.getId() == item.getId()) {
						video = c;
						break;
					}
				}
				currentVideo = video;
				// The request uses item.getId() even when no video matched and currentVideo is
				// null.
				playerFragment.requestPlayback(item.getId());
			}
		});
		// This lets the flipper call onPageCountChanged and onEpgButtonClick here.
		this.sectionFlipper.setFlipperSectionListener(this);


		// === CONTROLLER === //
		if (!updating) {
			// Results from the loader come back through this activity's ContentListener methods.
			this.dataLoader = new ContentLoader();
			this.dataLoader.listener = this;

			try {
				// Loading the home screen sections can throw LoaderException, which the catch
				// below handles.
				this.dataLoader.sections = ((MobileApplication) getApplication()).getHomeScreenItems();

				// When no page matches the address, the mini EPG dialog is shown instead of a
				// page.
				final Page sectionItem = findSectionItem(getDataAddress());
				if (sectionItem != null) {
					currentPage = sectionItem.name;
					pageLayout.setPage(sectionItem);
					for (final PageSection s : sectionItem.sections) {
						if (s instanceof Section) {
							final Section ss = (Section) s;
							// Sections with initialState 1 are passed to setActive with false
							// before the listener is attached.
							if (ss.initialState == 1) {
								pageLayout.setActive(ss, false);
							}
						}
					}

					// The page layout's actions are forwarded to the base activity's navigation
					// methods, passing null as the extra argument where one is needed.
					pageLayout.setEventListener(new PageLayout.PageEventListener() {
						@Override
						public void playItem(PlayerConfig config, DataAddress address) {
							LiveHomeActivity.this.openPlayer(config, address);
						}

						@Override
						public void openPage(int page) {
							// NOTHING TO DO in FullPage mode
						}

						@Override
						public Vector<Page> getPages() {
							// Returning null tells the page layout there are no pages to page
							// through.
							return null;    // NO pages
						}

						@Override
						public void openItem(final DataAddress address) {
							LiveHomeActivity.this.openMovie(address, null);
						}

						@Override
						public void openShow(final DataAddress address) {
							LiveHomeActivity.this.openShow(address, null);
						}

						@Override
						public void launchApplication(final Item item) {
							LiveHomeActivity.this.launchApplication(item);
						}

						@Override
						public void openExternalLink(final Item item) {
							LiveHomeActivity.this.openExternalLink(item);
						}

						@Override
						public void openPlaylist(final DataAddress address) {
							LiveHomeActivity.this.openPlaylist(address);
						}

						@Override
						public void openProduct(final DataAddress address) {
							LiveHomeActivity.this.openProduct(address);
						}
					});
				} else {
					// Fallback when the address has no page.
					showEpgMiniDialog();
				}
			} catch (HomeScreenLoader.LoaderException e) {
				e.printStackTrace();
				// The loader object stays created, but its sections are not set, and an error
				// dialog reports the failure.
				showErrorDialogWithError(new com.eldelin.fuugo.utils.Error(getResources().getString(R.string.failed_to_load_data), 3023));
			}
		}
	}

	/**
	 * Returns the child items of the section bound to the intent address, or null when no section
	 * matches.
	 */
	private Vector<Item> getCurrentSectionItems() {
		final Section section = findSection(getDataAddress());
		return (section != null) ? section.getChildItems() : null;
	}

	/**
	 * Resumes content loading when the app is ready, applies the navigation-bar preference and
	 * starts analytics.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Like onCreate with onStartupComplete, resume completion runs here only when the app is
		// already ready.
		if (isAppReady()) {
			onResumeComplete();
		}

		// System UI visibility listeners need API 14 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// hide navigation bar if needed
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// With "auto_hide_navigation_bar" on, the player is told when the system UI becomes
			// visible again. With it off, the listener is cleared.
			if (preferences.getBoolean("auto_hide_navigation_bar", false)) {
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public final void onSystemUiVisibilityChange(final int visibility) {
						// These are exact equality checks, so a visibility value that combines
						// several flags matches neither branch.
						if (visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
							// nothing to do
						} else if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
							// Fires when the value is exactly SYSTEM_UI_FLAG_VISIBLE (0), meaning
							// all bars are shown again.
							playerFragment.onControlsHidden();
						}
					}
				});
			} else {
				// Clears any listener set earlier, so turning the preference off takes effect on
				// the next start.
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
			}
		}
		startAnalyticsReporting();
	}

	/**
	 * Needs dataLoader, pageLayout and sectionFlipper from onCreate and onStartupComplete. It asks
	 * for the intent address and restarts the visible sections and the flipper.
	 */
	@Override
	protected final void onResumeComplete() {
		super.onResumeComplete();
		if (!updating) {
			final DataAddress address = getDataAddress();
			// This activity is the loader's listener, so the onContent and onContentReady
			// callbacks handle the result.
			dataLoader.resolveContent(address);
			pageLayout.startVisibleSections();
			sectionFlipper.start();
		}
	}

	// == ContentLoader.ContentListener IMPLEMENTATION =========================================================  //

	@Override
	public final void onContent(Item media) {
		// Replaces the live-stream section with an empty one and ignores the media argument. The
		// flipper and the player are not updated.
		livestreamSection = createLiveStreamSection(new Vector<Item>());
	}

	/**
	 * Wraps a single item into a one-element list. Unlike onContent(Section), in remote mode it
	 * only switches fragments and does not start playback.
	 */
	@Override
	public final void onContentReady(final Item container) {
		try {
			final Vector<Item> medias;
			// An ItemContainer contributes its items. Any other item is played as a one-entry
			// list.
			if (container instanceof ItemContainer) {
				medias = ((ItemContainer) container).getItems();
			} else {
				medias = new Vector<Item>();
				medias.add(container);
			}
			// If createVideos throws, mediaItems already holds the new list while videos and
			// currentVideo keep their previous values. The exception is only printed.
			mediaItems = medias;
			// Throws PlaybackException for an empty list, which skips all the steps below.
			videos = createVideos(mediaItems);
			// Picks the video with the pending id or the address id, falling back to the first
			// video.
			currentVideo = resolveCurrentVideo(videos);
			livestreamSection = createLiveStreamSection(medias);
			sectionFlipper.setSection(livestreamSection);
			// The flipper takes focus so that keys can change channels.
			focusSectionFlipper();        // focus so we can control the channels
			// In local mode, if the cast fragment is current, onLocalPlayback(true) switches to
			// the native fragment and starts it. Otherwise the current fragment starts directly.
			if (playbackLocation == ChromeCaster.CastMode.LOCAL) {
				if (playerFragment instanceof CastPlayerFragment) {
					onLocalPlayback(true);
				} else {
					playerFragment.startWhenReady(livestreamSection, currentVideo, videos);
				}
			} else if (playbackLocation == ChromeCaster.CastMode.REMOTE && !(playerFragment instanceof CastPlayerFragment)) {
				// The remote fragment is attached, but playback is not started in this path.
				onBeforeRemoteLoad();
			}
		} catch (PlaybackException e) {
			// The no-content exception from createVideos ends here and shows nothing to the user.
			e.printStackTrace();
		}
	}

	/**
	 * Same pipeline as onContentReady, but it takes the section's items and, in remote mode,
	 * always starts playback after switching to the cast fragment.
	 */
	@Override
	public final void onContent(final Section section) {
		try {
			mediaItems = section.getItems();
			videos = createVideos(mediaItems);
			currentVideo = resolveCurrentVideo(videos);
			livestreamSection = createLiveStreamSection(mediaItems);
			sectionFlipper.setSection(livestreamSection);
			focusSectionFlipper();        // focus so we can control the channels

			// Local mode follows the same fragment switch as onContentReady.
			if (playbackLocation == ChromeCaster.CastMode.LOCAL) {
				if (playerFragment instanceof CastPlayerFragment) {
					onLocalPlayback(true);
				} else {
					playerFragment.startWhenReady(livestreamSection, currentVideo, videos);
				}
			} else if (playbackLocation == ChromeCaster.CastMode.REMOTE) {
				if (!(playerFragment instanceof CastPlayerFragment)) {
					// The cast fragment replaces the local one first. Starting is then posted to a
					// later main-thread message instead of running inside this callback.
					onBeforeRemoteLoad();
					// The runnable reads livestreamSection, currentVideo and videos when it runs,
					// so any later assignment to those fields is used.
					new Handler().post(new Runnable() {
						@Override
						public final void run() {
							playerFragment.startWhenReady(livestreamSection, currentVideo, videos);
						}
					});
				} else {
					// The cast fragment is already current, but the start is still posted, so both
					// remote branches start in the same order.
					new Handler().post(new Runnable() {
						@Override
						public final void run() {
							playerFragment.startWhenReady(livestreamSection, currentVideo, videos);
						}
					});
				}
			}
		} catch (PlaybackException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loader errors are ignored. The screen keeps whatever content it already has.
	 */
	@Override
	public final void onError(final String message) {
		// NOTHING TO DO
	}

	/**
	 * Rejects an empty list with a PlaybackException carrying the no-content message. Otherwise
	 * VideoFactory builds the videos using the app's full item list and its stream key provider.
	 */
	private Vector<Video> createVideos(final Vector<Item> medias) throws PlaybackException {
		if (medias.size() == 0) {
			// no content, throw an exception
			final String message = getResources().getString(R.string.info_nocontent);
			throw new PlaybackException(message);
		}

		final Vector<Video> result = VideoFactory.createVideos(
				medias,
				((MobileApplication) getApplication()).getAllItems(),
				((MobileApplication) getApplication()).streamKeyProvider
		);
		return result;
	}

	/**
	 * For example, with pendingVideoId 42 this looks up 42 and resets the field to -1, so the next
	 * call uses the address's content id.
	 */
	private Video resolveCurrentVideo(final Vector<Video> videos) {
		final int contentId;

		if (pendingVideoId == -1) {
			final DataAddress dataAddress = getDataAddress();
			contentId = dataAddress.content;
		} else {
			contentId = pendingVideoId;
			pendingVideoId = -1;    // IMPORTANT - consume value
		}
		return findVideoById(videos, contentId);
	}

	/**
	 * Returns the video with the matching id, else the first video, and null only for an empty
	 * list. For ids [5, 7] and contentId 9, video 5 is returned.
	 */
	private static Video findVideoById(final Vector<Video> videos, final int contentId) {
		Video currentVideo = null;
		for (final Video r : videos) {
			if (r.getId() == contentId) {
				currentVideo = r;
				break;
			}
		}
		if (currentVideo == null && videos.size() > 0) {
			currentVideo = videos.firstElement();
		}
		return currentVideo;
	}


	// == ACTIVITY LIFECYCLE =============================================================================================================== //


	// - DESTRUCTION -------------------------------------------------------------------------------------------------------------------------- //

	@Override
	public void onStop() {
		// Stops loading, resets the page and the flipper, commits play statistics when tracking is
		// enabled, and stops analytics.
		super.onStop();

		if (dataLoader != null) {
			dataLoader.stop();
		}

		// pause/stop all tasks for this screen
		this.pageLayout.resetAll();
		if (this.sectionFlipper != null) {
			sectionFlipper.reset();
		}

		// commit Play statistics
		if (PlayTracker.isEnabled()) {
			PlayTracker.getInstance().commit();
		}

		stopAnalyticsReporting();
	}

	/**
	 * Wraps the items in a LIVESTREAM section with id 0 and the "livestream-selector" name. It
	 * uses a gallery style with TINY_16_TO_9_L2 cards, and its related items come from the bound
	 * section, which may be null.
	 */
	private Section createLiveStreamSection(final Vector<Item> items) {
		final Section front = new Section(Item.ItemType.LIVESTREAM, 0, "livestream-selector", items);
		front.style = "gallery";
		front.cardLayout = Section.CardLayout.TINY_16_TO_9_L2;
		front.relatedItems = getCurrentSectionItems();
		return front;
	}


	// == PlayerFragmentCallback =====================================================================================================================  //

	@Override
	public final void setControlsEnabled(final boolean displayed) {
		// Only the disabling case acts, by hiding the navigation bar. Enabling controls changes
		// nothing here.
		if (!displayed) {
			hideNavigationBar();
		}
	}

	@Override
	public final void showControls() {
		// Toggles the view mode, so repeated calls alternate between full screen and preview.
		this.onToggleViewModeClick(null);
	}

	@Override
	public final void hideControls() {
		// NOTHING TO DO (can't hide)
	}


	// == UI EVENT LISTENERS =================================================================================  //

	// UI BUTTON OnClickListener
	public void onToggleViewModeClick(final View view) {
		// The view argument is not used, so null is passed from code.
		if (this.fullScreenMode) {
			exitFullScreen();
		} else {
			enterFullScreen();
		}
	}

	/**
	 * Hides the preview-only views, stretches the player, enables seeking, hides the system and
	 * action bars, then moves focus to the player area.
	 */
	private void enterFullScreen() {
		this.miniPlayerControl.setVisibility(View.GONE);
		this.pageLayout.setVisibility(View.GONE);
		this.middleAreaRoot.setLayoutParams(matchParentParams);
		this.fullScreenMode = true;
		applyFullScreenBackground(true);
		// Seeking is enabled only in full screen. exitFullScreen turns it off again.
		playerFragment.setSeekable(true);
		hideNavigationBar();
		getSupportActionBar().hide();
		// defocus section flipper
		sectionFlipper.clearFocus();
		// Focus is cleared from the other views before middleAreaRoot, made focusable in onCreate,
		// takes it.
		pageLayout.clearFocus();
		miniPlayerControl.clearFocus();
		middleAreaRoot.requestFocus();
	}

	/**
	 * Full screen uses a black, unpadded frame and a black root. Preview restores the frame
	 * drawable, its padding and the activity background color.
	 */
	private void applyFullScreenBackground(final boolean fullscreen) {
		final View topParent = findViewById(R.id.activity_live_home_main);
		if (fullscreen) {
			fragmentResizer.setBackgroundColor(Color.BLACK);
			fragmentResizer.setPadding(0, 0, 0, 0);
			topParent.setBackgroundColor(Color.BLACK);
		} else {
			applyPreviewFrame();
			topParent.setBackgroundColor(getResources().getColor(R.color.background_activity));
		}
	}

	/**
	 * Frame drawable with spacer_small padding on all sides, shared by onCreate and the preview
	 * branch above.
	 */
	private void applyPreviewFrame() {
		fragmentResizer.setBackgroundResource(R.drawable.background_mini_player_frame);
		final int padding = getResources().getDimensionPixelSize(R.dimen.spacer_small);
		fragmentResizer.setPadding(padding, padding, padding, padding);
	}

	/**
	 * Reverses enterFullScreen, except that the navigation bar is not shown again here. Focus
	 * returns to the flipper.
	 */
	private void exitFullScreen() {
		this.miniPlayerControl.setVisibility(View.VISIBLE);
		this.pageLayout.setVisibility(View.VISIBLE);
		this.middleAreaRoot.setLayoutParams(previewLayoutParams);
		this.fullScreenMode = false;
		applyFullScreenBackground(false);
		playerFragment.setSeekable(false);
		getSupportActionBar().show();
		focusSectionFlipper();
	}

	private void focusSectionFlipper() {
		sectionFlipper.requestFocus();
	}

	/**
	 * In full screen, Back shows the controls while buffering and otherwise returns to preview.
	 * Outside full screen, it does the default action.
	 */
	@Override
	public void onBackPressed() {
		if (this.fullScreenMode) {
			if (playerFragment.isBuffering()) {
				playerFragment.onControlsShown();
			} else {
				exitFullScreen();
			}
		} else {
			super.onBackPressed();
		}
	}

	// UI BUTTON OnClickListener
	public void onShowEpgClick(final View view) {
		// The tag lookup prevents a second EPG dialog while one is already attached.
		final android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
		if (manager.findFragmentByTag("com.eldelin.fuugo.core.tag.epg.vertical") == null) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// When "keep_playback_on_background" is off, onPlaybackStart is called before the
			// dialog and onPlaybackEnd after it is dismissed.
			final boolean keepPlayingAfterPause = preferences.getBoolean("keep_playback_on_background", false);
			final boolean pausePlayback = !keepPlayingAfterPause;
			if (pausePlayback) {
				playerFragment.onPlaybackStart();
			}
			// The dialog lists the current mediaItems and highlights the item of the current
			// video.
			final EpgDialogFragment epgDialog = EpgDialogFragment.newInstance(mediaItems);
			epgDialog.listener = new EpgDialogFragment.SelectionListener() {
				@Override
				public void onSelected() {
					epgDialog.dismiss();
				}

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Uses the value captured when the dialog opened, so changing the preference
					// meanwhile has no effect on this dialog.
					final boolean pausedForEpg = pausePlayback;
					if (pausedForEpg) {
						playerFragment.onPlaybackEnd();
					}
					removeFragment("com.eldelin.fuugo.core.tag.epg.vertical");
					// Only a livestream selection with a non-null item requests playback, by that
					// item's id.
					if (selectionType == EpgDialogFragment.SelectionType.LIVESTREAM_SELECTED) {
						if (selectedItem != null) {
							playerFragment.requestPlayback(selectedItem.getId());
						}
					}
				}
			};
			epgDialog.currentItem = findMediaItemForVideo(currentVideo);
			epgDialog.show(manager, "com.eldelin.fuugo.core.tag.epg.vertical");
		}
	}

	/**
	 * The flipper's EPG button opens the same dialog as the on-screen button.
	 */
	@Override
	public void onEpgButtonClick() {
		onShowEpgClick(null);
	}

	/**
	 * Linear search of mediaItems by the video's id. Returns null for a null video or when no item
	 * matches.
	 */
	private Item findMediaItemForVideo(final Video video) {
		if (video != null) {
			for (final Item item : mediaItems) {
				if (item.getId() == video.getId())
					return item;
			}
		}
		return null;
	}

	// UI BUTTON OnClickListener
	public void onPreviousLiveStreamsClick(final View view) {
		// Previous-page transition animations are set before flipping, then onPageChanged is
		// called on the flipper.
		sectionFlipper.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(sectionFlipper.getContext(), R.anim.transition_in_from_top));
		sectionFlipper.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(sectionFlipper.getContext(), R.anim.transition_out_from_top));
		sectionFlipper.viewFlipper.showPrevious();
		sectionFlipper.onPageChanged();
	}

	// UI BUTTON OnClickListener
	public void onNextLiveStreamsClick(final View view) {
		// Mirror of the previous-page handler, with bottom-side animations and showNext.
		sectionFlipper.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(sectionFlipper.getContext(), R.anim.transition_in_from_bottom));
		sectionFlipper.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(sectionFlipper.getContext(), R.anim.transition_out_from_bottom));
		sectionFlipper.viewFlipper.showNext();
		sectionFlipper.onPageChanged();
	}


	// == VIDEO EVENTS =====================================================================  //


	@Override
	public final void onVideoChanged(final Video video) {
		// Makes the video current, stops any remote playback, requests the new id, and clears the
		// cancelled-authorization flag.
		this.currentVideo = video;
		stopRemotePlayback();
		playerFragment.requestPlayback(video.getId());
		suppressAutoStart = false;
	}

	@Override
	public final void onVideoStarted(final Video video) {
		// Refreshes the logo and title from the item matching the started video.
		updateCurrentlyPlayingInfo(video);
	}

	@Override
	public final void onVideoFinished(final Video video) {
		// Playback tracking uses currentVideo, while trackVideoPlay gets the finished video
		// argument.
		if (currentVideo instanceof VideoItem) {
			((MobileApplication) getApplication()).scheduleUserUpdate((VideoItem) currentVideo);
		}

		trackVideoPlay(video);
	}


	// == UI ACTIONS ===================================================================================  //


	private void updateCurrentlyPlayingInfo(Video video) {
		// A missing item or an empty thumbnail URL clears both the logo and the title. Otherwise
		// Picasso loads the thumbnail, bypassing the memory cache and falling back to
		// default_background on error.
		final Item currentMedia = findMediaItemForVideo(video);
		final String imageUrl = (currentMedia != null) ? currentMedia.getImageUrl(Item.ImageType.THUMBNAIL) : "";
		if (currentMedia != null && !imageUrl.isEmpty()) {
			Picasso.with(this).load(imageUrl).skipMemoryCache().error(R.drawable.default_background).into(currentlyPlayingLogo);
			currentlyPlayingTitle.setText(currentMedia.getMetadata(Item.MetadataKey.TITLE));
		} else {
			currentlyPlayingLogo.setImageBitmap(null);
			currentlyPlayingTitle.setText("");
		}
	}

	// == PAGE LAYOUT EVENTS  ============================================================================================================== //

	@Override
	public final void onPageCountChanged(final int countPages) {
		// A count of 0 or 1 leaves the buttons in their current state.
		if (countPages > 1) {
			flipperPreviousButton.setVisibility(View.VISIBLE);
			flipperNextButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// MENU is consumed without calling super. BACK and ESCAPE call super and report consumed.
		// Other keys call super and report not consumed, whatever super returned.
		final boolean consumed;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				consumed = true;
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				super.onKeyDown(keyCode, event);
				consumed = true;
				break;
			default:
				super.onKeyDown(keyCode, event);
				consumed = false;
				break;
		}
		return consumed;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Every key is reported consumed unless a case below clears this.
		boolean consumed = true;
		// BACK and ESCAPE are handled below; super.onKeyUp would call onBackPressed a second time.
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
			super.onKeyUp(keyCode, event);
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MENU:
				// In full screen and not buffering, the controls are hidden and the key is
				// consumed. While buffering, the key is passed on. Outside full screen, the key is
				// consumed with no action.
				if (this.fullScreenMode) {
					final boolean buffering = playerFragment.isBuffering();
					if (!buffering) {
						playerFragment.onControlsHidden();
					}
					// do not consume the event while buffering
					if (buffering) {
						consumed = false;
					}
				}
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				// Back handling runs on key release.
				onBackPressed();
				break;
			// PAGE_UP and PAGE_DOWN enter and leave full screen directly, without checking the
			// current mode.
			case KeyEvent.KEYCODE_PAGE_UP:
				enterFullScreen();
				break;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				exitFullScreen();
				break;
			default:
				consumed = false;
				break;
		}
		return consumed;
	}


	// == SHARING ============================================================================================================== //


	@Override
	public final void showToast(final String message) {
		// Shares the message as text under the default subject.
		shareText(getResources().getString(R.string.sharing_default_subject), message);
	}

	@Override
	public final void showDialog(final String message) {
		// Shares the message through shareFacebook under the default subject.
		shareFacebook(getResources().getString(R.string.sharing_default_subject), message);
	}

	@Override
	public final void showSnackbar(final String message) {
		// Same as showToast: shares the message as text.
		shareText(getResources().getString(R.string.sharing_default_subject), message);
	}

	/**
	 * Opens authorization for the resource unless the user cancelled it earlier, which suppresses
	 * it until the next onVideoChanged.
	 */
	@Override
	public final void handleError(final Resource resource) {
		// if the user has cancelled the authorization, nothing is shown
		if (!suppressAutoStart)
			openAuth(resource);
	}

	@Override
	public final void onMediaItemSelected(final Item item) {
		// Passes the selected item's id to openTwitterUser.
		openTwitterUser(item.getId());
	}

	@Override
	public final int getVideoPosition(final Video video) {
		// Reads the PROGRESS position of the matching item, defaulting to 0. It also returns 0
		// when no item matches.
		final Item item = findMediaItemForVideo(video);
		return (item != null) ? item.findPosition(Item.MetadataKey.PROGRESS, 0) : 0;
	}

	@Override
	public final void notifyPlaybackError(final Video video, final int errorCode, final String errorDetails) {
		// Forwards the video, error code and details to trackOctoshapeError.
		trackOctoshapeError(video, errorCode, errorDetails);
	}


	// -- AUTHENTICATION ------------------------------------------------------------------------------------------------------------------- //


	@Override
	public final void authorizePlayback(final Video video, final AuthorizationCallback callback) {
		// Pending tasks are cleared before authorizing. Any result other than SUBSCRIBED or FREE
		// refreshes the now-playing info, and the caller's callback always gets the result.
		clearPendingTasks();

		authorize(findMediaItemForVideo(video), new AuthorizationCallback() {
			@Override
			public void onResult(AuthorizationResult result) {
				if (result != AuthorizationResult.SUBSCRIBED && result != AuthorizationResult.FREE) {
					updateCurrentlyPlayingInfo(video);
				}
				callback.onResult(result);
			}
		});
	}

	/**
	 * Playback stops for an expired trial, a missing subscription or an invalid user. In every
	 * case the post-authorization step gets an address with the video's id in the current page and
	 * section.
	 */
	@Override
	public final void playAfterVerification(final AuthorizationResult result, final Video video, final long position) {
		// stop the player if the user cannot play
		if (result == AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED || result == AuthorizationResult.SUBSCRIPTION_REQUIRED || result
				== AuthorizationResult.INVALID_USER) {
			playerFragment.stopPlayback();
		}

		final DataAddress address = getDataAddress();
		onPostAuthorization(result, DataAddress.forContentItem(address.page, address.section, video.getId()), position);
	}


	// == PLAYER FRAGMENTS ===================================================================================================== //


	@Override
	protected final void onAddressChanged(final DataAddress address) {
		// A changed address plays its content id in the current player fragment.
		playerFragment.requestPlayback(address.content);
	}

	/**
	 * Finds or creates the cast fragment, hides the local fragment if visible, then makes the cast
	 * fragment current and configures it.
	 */
	@Override
	protected final void onBeforeRemoteLoad() {
		// get the player fragment for the remote playback if any
		Fragment remote = getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.remote.player");

		// create remote playback fragment, add if needed
		if (remote == null) {
			remote = CastPlayerFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, remote, "com.eldelin.fuugo.core.tag.remote.player").commit();
		}

		// hide local fragment and assign remote player to current
		final Fragment local = getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player");
		// Deactivates whichever fragment playerFragment currently refers to, but only when a local
		// fragment exists and is visible.
		if (local != null && local.isVisible()) {
			playerFragment.deactivate();
			getSupportFragmentManager().beginTransaction().hide(local).commit();
		}
		// From here on, every player call goes to the cast fragment.
		playerFragment = (PlayerView) remote;

		// reconfigure player at all times
		final PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
		configurePlayerForContext(config.contextKey);

		// A fragment added just above is not hidden, so only a previously hidden cast fragment is
		// shown here.
		if (remote.isHidden()) {
			getSupportFragmentManager().beginTransaction().show(remote).commit();
		}
	}

	/**
	 * A remote load only refreshes the player's views with the loaded video and the current video
	 * list.
	 */
	@Override
	protected final void onRemoteVideoLoaded(final Video video) {
		// just update player views
		playerFragment.updateViews(video, videos);
	}


	/**
	 * Hides the cast fragment, shows or creates the native one, makes it current and applies fresh
	 * settings. Playback starts only when autoStart is true.
	 */
	@Override
	public final void onLocalPlayback(final boolean autoStart) {
		// hide the remote player fragment if visible
		final Fragment remote = getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.remote.player");
		if (remote != null && remote.isVisible()) {
			getSupportFragmentManager().beginTransaction().hide(remote).commit();
		}

		// make local visible, create if needed
		Fragment local = getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.local.player");
		if (local == null) {
			local = NativePlayerFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_resizer, local, "com.eldelin.fuugo.core.tag.local.player").commit();
		} else {
			if (local.isHidden()) {
				getSupportFragmentManager().beginTransaction().show(local).commit();
			}
		}
		playerFragment = (PlayerView) local;

		final PlayerConfig config = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
		// reconfigure native player
		final PlayerSettings options = new PlayerSettings();
		// The native player gets visible controls, auto-start and the intent config, with seeking
		// off as in preview mode.
		options.controlsVisible = true;
		options.autoStart = true;
		options.config = config;
		playerFragment.setPlayerSettings(options);
		playerFragment.setSeekable(false);

		// conditionally reconfigure player context
		final PlayerConfig intentConfig = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
		// Called with the same intent config as in onCreate, so octo HLS contexts get their
		// front-end listener on the native fragment.
		configurePlayerForContext(intentConfig.contextKey);

		// start loading only if requested
		if (autoStart) {
			// Starts with the current live-stream section, video and list, any of which may still
			// be unset when called from onCreate.
			playerFragment.startWhenReady(livestreamSection, currentVideo, videos);
		}
		// Views are always updated, even when currentVideo is null.
		playerFragment.updateViews(currentVideo, videos);
	}

	/**
	 * For example, an address on page 2, section 3 with movieId 15 gives forContentItem(2, 3, 15).
	 */
	@Override
	protected final DataAddress createAddressForIndex(final int movieId) {
		final DataAddress address = getDataAddress();
		return DataAddress.forContentItem(address.page, address.section, movieId);
	}

	@Override
	public final Item getCurrentItem() {
		// The item of the current video, or null when there is none or no item matches.
		return findMediaItemForVideo(currentVideo);
	}

	@Override
	protected final void onAuthSucceeded() {
		// After a successful authorization, calls onEpgButtonClick on the player fragment.
		playerFragment.onEpgButtonClick();
	}

	@Override
	protected final void onAuthCancelled() {
		this.suppressAutoStart = true;    // reset in onVideoChanged()
	}

	@Override
	protected final void onLoginSucceeded() {
		// Shows the player's loading state after a successful login.
		this.playerFragment.setLoading(true);
	}

	@Override
	protected final void onLoginCancelled() {
		// Stops the loading state, then posts a dialog saying authorization is required. Accept
		// turns loading back on, and cancel only dismisses the dialog.
		playerFragment.setLoading(false);

		final Runnable r = new Runnable() {
			@Override
			public final void run() {
				final SimpleDialog.SimpleOptions options = new SimpleDialog.SimpleOptions();
				options.header = getResources().getString(R.string.unable_to_play);
				options.body = getResources().getString(R.string.authorization_required_title);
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
		};
		// The dialog is shown from a later main-thread message, not from inside this callback.
		new Handler().post(r);
	}

}
