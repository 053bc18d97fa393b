/*
 * Drives an overlay of video player controls: a touch area, a seek bar with elapsed and duration
 * labels, play/pause, view mode and EPG buttons, a two-way quality toggle, a media selector and a
 * row of curtain tabs. Child views are looked up in onFinishInflate, so every setter depends on
 * inflation being finished. setCurrentVideo ignores calls until setSection has run, and after
 * setSection has built the quality toggle it also needs a list from setVideos. User actions leave
 * through the PlayerController2 listener, and the playback position comes back through
 * listener.getPosition, which ProgressTicker polls once a second on the view's Handler. State
 * shared across the methods is currentVideo, currentCurtain, the curtainItems tab list and the
 * seek bar, whose max and progress hold milliseconds.
 */
package com.eldelin.fuugo.coremobile.ui.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.GestureListeners;
import com.eldelin.fuugo.coremobile.ui.curtain.CurtainBuilder;
import com.eldelin.fuugo.coremobile.ui.curtain.CurtainEventListener;
import com.eldelin.fuugo.coremobile.ui.curtain.Curtain;
import com.eldelin.fuugo.coremobile.ui.curtain.DebugView;
import com.eldelin.fuugo.coremobile.ui.curtain.MiniEpgView;
import com.eldelin.fuugo.coremobile.ui.curtain.TwitterView;
import com.eldelin.fuugo.coremobile.ui.curtain.VideoInfoView;
import com.eldelin.fuugo.coremobile.ui.curtain.WebCurtainView;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.core.utils.ShareText;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.video.VideoFactory;
import com.eldelin.fuugo.player.model.PlaybackPosition;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.Quality;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.IdGenerator;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Vector;

/**
 * Acts as its own seek bar listener and receives single taps from the GestureListeners wrapper.
 * Most fields are package-private, so other classes in this package can read and change them
 * directly.
 */
@Deprecated
public class PlayerControl extends LinearLayout implements SeekBar.OnSeekBarChangeListener, GestureListeners.SingleTapListener  {

    /**
     * Stays null until setSection runs. While it is null, setCurrentVideo does nothing.
     * updateCurtainMedia and getRelatedMediaItem look items up in it.
     */
    Section section = null;
    /**
     * The position of currentVideo in this list picks the quality highlight: index 0 means high,
     * any other index means low.
     */
    private Vector<Video> videos = null;
    /**
     * Changed only by setCurrentVideo. The progress label, seeking and the seek bar position
     * calculation all do nothing while it is null.
     */
    Video currentVideo;
    /**
     * Most click handlers and both seek bar setup methods call this without a null check, so it
     * must be set before the controls are used. Only seekToPosition checks it.
     */
    PlayerController2 playerControlListener;

    // Ein standarisierter Tap-Detektor für Touch Events.
    GestureDetector gestureDetector;

    // Hilfsflag um das asynchrone Ermittlen der TouchAreaGröße auszubremsen.
    boolean touchAreaReady = false;
    /**
     * Set to true when a layout listener is registered. The next updateTouchAreaSize call then
     * clears it instead of registering another listener, so registrations and resets take turns.
     */
    private boolean layoutListenerPending = false;

    /*
      Interne Subcomponenten
     */

    /*** Seek Bar ***/

    private View touchArea;

    /*** Videocontrols mit Seek Bar etc. ***/

    View seekBarRoot;

    /**
     * setMax receives durations in milliseconds. For seekable live sources, the distance back from
     * the live edge is max minus progress.
     */
    private SeekBar seekBar;
    /**
     * Both labels start hidden with the "XX:XX:XX" placeholder and fade in once a real value is
     * set.
     */
    private TextView durationText, elapsedTimeText;

    // Buttons
    ImageButton playPauseButton;
    ImageButton viewModeButton;
    ImageButton epgButton;

    /**
     * When false, both seek bar setup methods do nothing, and hideControls skips the fade-out of
     * the button and control panels.
     */
    boolean seekBarEnabled = true;
    /**
     * Records whether the source that was last configured allows seeking. The NOT_SEEKABLE and
     * plain live paths set it to false.
     */
    private boolean seekBarSeekable = false;

    /*** Curtains ***/

    View curtain;

    /**
     * Holds the views of the fullscreen curtains. A tab click selects its child by that tab's
     * index in curtainItems.
     */
    ViewFlipper curtainFlipper;
    /**
     * Tabs in the order of the list given to setCurtainBuilderParams. That method replaces the
     * whole vector, and lookups compare by identity.
     */
    Vector<CurtainBuilder.CurtainTab> curtainItems = new Vector<CurtainBuilder.CurtainTab>();

    /**
     * The curtain that receives media updates. Setup makes it the first tab, and setCurrentCurtain
     * switches it afterwards.
     */
    Curtain currentCurtain = null;
    MediaSectionView videoSelector;
    /**
     * Filled in when a DEBUG tab is built, from the second loop of setCurtainBuilderParams.
     */
    private DebugView debugView = null;
    View controlPanel;
    View buttonPanel;
    private QualityToggle qualitySelector;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. ProgressTicker skips its update
     * while it is set, so the thumb does not jump away from the user's finger.
     */
    private boolean userSeeking = false;
    /**
     * Duration in milliseconds from setNativeDuration, used for sources without a player param. It
     * is reset to 0 when the video changes, so the duration label goes back to the placeholder
     * until a new value arrives.
     */
    private long nativeDuration  = 0L;

    /**
     * This is the constructor used by layout inflation. Child views do not exist yet at this point
     * and are looked up in onFinishInflate.
     */
    public PlayerControl(Context context, AttributeSet attrs) {
        super(context,attrs);

        isActionBarOverlay();
    }


    /**
     * Resolves the theme attribute R.attr.tag, following references, and compares its string to
     * "action_bar_overlay". Calling equals on the literal turns a missing or non-string attribute
     * (null string) into false.
     */
    private boolean isActionBarOverlay() {
        TypedValue ta = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.tag, ta, true);
        CharSequence tag = ta.string;
        if ("action_bar_overlay".equals(tag)) {
            return true;
        }
        return false;
    }

    private int getActionBarHeight() {
        return IdGenerator.getActionBarHeight(getContext());
    }

    /**
     * Applies the value as top padding and sets the other three paddings to zero, so this replaces
     * any padding that came from XML.
     */
    private void setTopMargin(int topMargin) {
        setPadding(0,topMargin,0,0);
    }

    /**
     * Created with the constructing thread's Looper, the UI thread during inflation, so
     * ProgressTicker runs where it may touch views. setSeekBarForVod clears all pending callbacks
     * before posting, so repeated calls keep a single ticker chain.
     */
    private Handler handler = new Handler();

    @Override
    protected void onFinishInflate() {
        // super runs first so the children exist. A missing id here would throw at the first
        // listener assignment below.
        super.onFinishInflate();

        // Touch Area
        touchArea = findViewById(R.id.player_control_touch_area);
        // Wraps GestureListeners.create(this), so a single tap on the touch area ends in
        // onSingleTap.
        gestureDetector = new GestureDetector(getContext(), GestureListeners.create(this));

        touchArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Returns the detector's result, so the touch area consumes an event only when the
                // detector handles it.
                return gestureDetector.onTouchEvent(event);
            }
        });


        // Seek Bar
        seekBarRoot = findViewById(R.id.player_control_seek_bar_root);
        seekBar = (SeekBar) findViewById(R.id.player_control_seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        durationText = (TextView) findViewById(R.id.player_control_duration);
        elapsedTimeText = (TextView) findViewById(R.id.player_control_elapsed_time);

        // Buttons
        playPauseButton = (ImageButton) findViewById(R.id.player_control_toggle_play_pause_button);
        // Every click forwards play to the listener and then flips the local paused flag. paused
        // starts false, so the first click switches the icon to play and the second back to pause.
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                playerControlListener.play();
                paused = !paused;
                if (playPauseButton != null) {
                    if (paused) {
                        playPauseButton.setImageResource(R.drawable.icon_play);
                    } else {
                        playPauseButton.setImageResource(R.drawable.icon_pause);
                    }
                }
            }
        });

        buttonPanel = findViewById(R.id.player_control_button_panel);
        // Full Screen Toggle


        viewModeButton = (ImageButton) findViewById(R.id.player_control_toggle_view_mode_button);

        // This button only forwards pause to the listener and changes no state in this view.
        viewModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                playerControlListener.pause();
            }
        });
        // Gives the view mode button the initial focus, so key or D-pad navigation starts there.
        viewModeButton.requestFocus();

        // EPG Toggle
        epgButton = (ImageButton) findViewById(R.id.player_control_show_epg_button);
        epgButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                playerControlListener.onEpgButtonClick();
            }
        });

        // Remaining Entities
        videoSelector = (MediaSectionView) findViewById(R.id.video_selector_fullscreen);

        // The curtain container that hideControls slides out before it hides this whole view.
        curtain = findViewById(R.id.curtain);
        curtainFlipper = (ViewFlipper) findViewById(R.id.curtain_flipper);

        controlPanel = findViewById(R.id.player_control_panel);
    }

    /* API */

    public void setSection(Section s) {
        // Stored first because the selector and the quality branch below read it. A null argument
        // throws at getQualityItems.
        section = s;

        // Passe VideoSelector an
        videoSelector.setSection(section);

        // A new toggle is built on every call. Choosing a quality passes the chosen item to the
        // listener's removeMediaItem.
        qualitySelector = new QualityToggle(new QualityToggle.QualityListener() {
            @Override
            public final void onQualityChosen(Item item) {
                playerControlListener.removeMediaItem(item);
            }
        });

        // The toggle is used only with at least two quality items. The first is treated as high,
        // the second as low, and any further items are ignored. For [HD, SD, Mobile], high is HD
        // and low is SD.
        if(section.getQualityItems().size() > 1){
            // Toggle anpassen
            Item highItem = section.getQualityItems().firstElement();
            Item lowItem = section.getQualityItems().get(1);
            View lowButton = findViewById(R.id.quality_low);
            View highButton = findViewById(R.id.quality_high);
            // The starting highlight comes from VideoFactory.getQuality(). setCurrentVideo later
            // overrides it from the video's index.
            QualityToggle.applyQualityBackground(lowButton, highButton, VideoFactory.getQuality());
            // the low button switches to the second item, the high button to the first one
            qualitySelector.setToggleListeners(lowButton, highButton, highItem, lowItem);
        } else {
            // With one item or none the selector is hidden. qualitySelector is still non-null, so
            // setCurrentVideo keeps recoloring the hidden buttons and still reads videos.
            setQualitySelectorVisible(false);
        }
    }

    public void setVideos(Vector<Video> videoList) {
        // Stores the caller's vector itself, not a copy, so later changes to it affect the index
        // lookup in setCurrentVideo.
        videos = videoList;
    }

    public void setCurrentVideo(Video video) {
        // Until setSection has run, nothing happens, not even the curtain refresh.
        if (section != null) {
            // Compares by identity. Passing the same object again skips the reset but still
            // refreshes the curtain and the quality highlight.
            if (video != currentVideo) {
                currentVideo = video;

                // reset seek bar History
                nativeDuration = 0;
                // The placeholder is also hidden. onProgressChanged recognizes it and fades the
                // label in when it replaces it with a real value.
                elapsedTimeText.setText("XX:XX:XX");
                elapsedTimeText.setVisibility(View.INVISIBLE);
            }

            updateCurtainMedia(currentVideo);

            if(qualitySelector != null){
                // Index 0 gives HIGH. Every other result, including -1 for a video missing from
                // the list, gives LOW, which matches setSection's rule that the first quality item
                // is high.
                if (videos.indexOf(currentVideo) == 0) {
                    QualityToggle.applyQualityBackground(findViewById(R.id.quality_low), findViewById(R.id.quality_high), Quality.HIGH);
                } else {
                    QualityToggle.applyQualityBackground(findViewById(R.id.quality_low), findViewById(R.id.quality_high), Quality.LOW);
                }
            }
        }
    }

    public final void setVideoSelectorVisible(boolean visible) {
        videoSelector.setVisible(visible);
    }

    /**
     * Uses GONE rather than INVISIBLE so the selector's space in the layout is freed.
     */
    public final void setQualitySelectorVisible(boolean selectorVisible){
        View qualitySelectorLayout = findViewById(R.id.player_control_quality_selector);
        if(selectorVisible){
            qualitySelectorLayout.setVisibility(View.VISIBLE);
        }else {
            qualitySelectorLayout.setVisibility(View.GONE);
        }
    }

    public void setMediaItemSelectionListener(SectionView.MediaItemSelectionListener listener) {
        videoSelector.setMediaItemSelectionListener(listener);
    }

    @Deprecated
    public void setMediaItemFocusListener(SectionView.MediaItemFocusListener listener) {
        videoSelector.setMediaItemFocusListener(listener);
    }

    public void setPlayerControlListener(PlayerController2 playerControlListener) {
        this.playerControlListener = playerControlListener;
    }


    /**
     * Works in two phases. First it builds one tab (button plus curtain) per listener in list
     * order. Then it adds the buttons to the curtain_buttons row, puts fullscreen curtains in the
     * flipper, wires listeners by curtain class and picks the first tab as currentCurtain. Buttons
     * and flipper children are added to what those containers already hold. An empty list builds
     * no tabs, leaves currentCurtain as it was, and never calls lastElement.
     */
    public void setCurtainBuilderParams(Vector<CurtainBuilder.CurtainListener> items, boolean platformShareEnabled) {

        ViewGroup root = (ViewGroup) findViewById(R.id.curtain_buttons);
        Context context = getContext();

        {
            Vector<CurtainBuilder.CurtainTab> tabs = new Vector<CurtainBuilder.CurtainTab>();
            for (CurtainBuilder.CurtainListener item : items) {
                CurtainBuilder.CurtainTab tab;

                // Compares by identity with the last listener. For the listeners A, B and C, only
                // A and B get the small right-hand spacer.
                boolean needMargin = item != items.lastElement();

                // Every branch except SETTINGS inflates a tab button with weight 1, so those
                // buttons share the row width evenly.
                if (item.type == CurtainBuilder.CurtainType.VIDEO_INFO) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // android.view.LayoutInflater

                    // Button
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    if (needMargin) {
                        params.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.spacer_small), 0);
                    }

                    // Inflating with a null parent drops the layout params from the XML root, so
                    // they are set explicitly on the next line.
                    Button videoInfoButton = (Button) inflater.inflate(R.layout.button_tab_normal, null);
                    videoInfoButton.setLayoutParams(params);
                    videoInfoButton.setText(context.getResources().getString(R.string.message_info));

                    // View
                    VideoInfoView videoInfo = (VideoInfoView) inflater.inflate(R.layout.video_info_view, null);
                    videoInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    {
                        tab = new CurtainBuilder.CurtainTab(videoInfoButton, videoInfo);
                    }

                } else if (item.type == CurtainBuilder.CurtainType.MINI_EPG) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // android.view.LayoutInflater

                    // Button
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    if (needMargin) {
                        params.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.spacer_small), 0);
                    }

                    Button miniEpgButton = (Button) inflater.inflate(R.layout.button_tab_normal, null);
                    miniEpgButton.setLayoutParams(params);
                    miniEpgButton.setText(context.getResources().getString(R.string.programguide_title));
                    // Only the EPG tab button centers its text here; the other tab buttons keep
                    // the gravity from their layout.
                    miniEpgButton.setGravity(Gravity.CENTER);

                    // View
                    MiniEpgView miniEpg = (MiniEpgView) inflater.inflate(R.layout.epg_mini, null);
                    miniEpg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    tab = new CurtainBuilder.CurtainTab(miniEpgButton, miniEpg);

                } else if (item.type == CurtainBuilder.CurtainType.SETTINGS) {
                    // The settings button is sized to its content, has no weight, and is centered
                    // instead of stretched.
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // android.view.LayoutInflater

                    // Button
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    if (needMargin) {
                        params.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.spacer_small), 0);
                    }

                    ImageButton settingsButton = (ImageButton) inflater.inflate(R.layout.button_settings, null);
                    int padding = context.getResources().getDimensionPixelSize(R.dimen.spacer_medium);
                    settingsButton.setPadding(padding, padding, padding, padding);

                    // This left margin replaces any right margin set just above, so the settings
                    // button ends up with a small left spacer and no right spacer.
                    params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.spacer_small), 0, 0, 0);
                    settingsButton.setLayoutParams(params);

                    {
                        // The settings curtain is built from the context rather than inflated.
                        tab = new CurtainBuilder.CurtainTab(settingsButton, new CurtainBuilder.SettingsItem(context));

                    }

                } else if (item.type == CurtainBuilder.CurtainType.WEBVIEW) {
                    // The value held in url is the TITLE metadata of the listener's mediaItem and
                    // becomes the button text. A WEBVIEW listener therefore needs a non-null
                    // mediaItem.
                    String url = item.mediaItem.getMetadata(Item.MetadataKey.TITLE);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // android.view.LayoutInflater

                    // Button
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    if (needMargin) {
                        params.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.spacer_small), 0);
                    }

                    Button webviewButton = (Button) inflater.inflate(R.layout.button_tab_normal, null);
                    webviewButton.setLayoutParams(params);
                    webviewButton.setText(url);

                    // View
                    WebCurtainView webview = (WebCurtainView) inflater.inflate(R.layout.web_curtain_view, null);
                    webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    {
                        tab = new CurtainBuilder.CurtainTab(webviewButton, webview);

                    }

                } else if (item.type == CurtainBuilder.CurtainType.TWITTER) {
                    // Info --> Platform-Twitter

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // android.view.LayoutInflater

                    // Button
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    if (needMargin) {
                        params.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.spacer_small), 0);
                    }

                    Button twitterButton = (Button) inflater.inflate(R.layout.button_tab_normal, null);
                    twitterButton.setLayoutParams(params);
                    // This label is a fixed literal, not a string resource.
                    twitterButton.setText("Twitter");

                    // View
                    TwitterView twitterView = (TwitterView) inflater.inflate(R.layout.twitter_view, null);
                    twitterView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    {
                        tab = new CurtainBuilder.CurtainTab(twitterButton, twitterView);

                    }
                } else if (item.type == CurtainBuilder.CurtainType.DEBUG) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // android.view.LayoutInflater

                    // Button
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    if (needMargin) {
                        params.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.spacer_small), 0);
                    }

                    Button debugButton = (Button) inflater.inflate(R.layout.button_tab_normal, null);
                    debugButton.setLayoutParams(params);
                    debugButton.setText("Debug");

                    // View
                    DebugView debugView = (DebugView) inflater.inflate(R.layout.debug_view, null);
                    debugView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    {
                        tab = new CurtainBuilder.CurtainTab(debugButton, debugView);

                    }
                } else {
                    // An unknown type aborts before curtainItems is replaced, so the earlier tabs
                    // stay. Buttons added to the row by an earlier call also stay.
                    throw new UnsupportedOperationException("Unsupported CurtainItem: " + item);
                }

                tabs.add(tab);
            }

            // The vector is replaced only after every tab has been built.
            curtainItems = tabs;
        }

        {

            for (final CurtainBuilder.CurtainTab curtainItem : curtainItems) {

                // Every button joins the row, but only fullscreen curtains get a flipper child and
                // a click listener. Other buttons keep whatever behavior their curtain gives them.
                root.addView(curtainItem.button);

                if (curtainItem.curtain.isFullscreen()) {
                    curtainFlipper.addView(curtainItem.curtain.getView());
                    curtainItem.button.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clicking the tab that is already active does nothing.
                            if (currentCurtain != curtainItem.curtain) {
                                // The selector receives the curtain's overlay flag, which changes
                                // its fling callback behavior.
                                videoSelector.setCallbackDuringFling(curtainItem.curtain.isOverlay()); // blocks video selector

                                // The tab's index in curtainItems is used directly as the flipper
                                // child index.
                                int curtainIndex = curtainItems.indexOf(curtainItem);
                                curtainFlipper.setDisplayedChild(curtainIndex);

                                // onSelected runs first. setCurrentCurtain then hides the old
                                // curtain, shows this one and gives it the current video.
                                curtainItem.curtain.onSelected();
                                setCurrentCurtain(curtainItem.curtain);
                            }
                        }
                    });
                }

                // Items picked in the EPG curtain go to the listener's setMediaItem, and its
                // authorization callback does nothing. An EPG tab also hides the selector's
                // section.
                if (curtainItem.curtain instanceof MiniEpgView) {
                    curtainItem.curtain.setCurtainEventListener(new CurtainEventListener() {
                        @Override
                        public void onMediaItemSelected(Item item) {
                            playerControlListener.setMediaItem(item);
                        }

                        @Override
                        public void onAuthorizationRequired() {

                        }

                    });

                    videoSelector.hideSection();

                } else if (curtainItem.curtain instanceof VideoInfoView) {
                    // The curtain is treated as a View to search for its share buttons. Each
                    // button may be missing from the layout, so each one is null-checked.
                    final View videoInfo = (View) curtainItem.curtain;

                    ImageButton twitterButton = (ImageButton) videoInfo.findViewById(R.id.button_twitter);
                    ImageButton facebookButton = (ImageButton) videoInfo.findViewById(R.id.button_facebook);
                    ImageButton shareBtn = (ImageButton) videoInfo.findViewById(R.id.button_share_chooser);

                    // The share buttons are shown and wired only when platform sharing is enabled.
                    // Otherwise they keep the state from their layout.
                    if(platformShareEnabled){
                        if (twitterButton != null) {
                            twitterButton.setVisibility(VISIBLE);
                            twitterButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each share handler reads the selector's selected item when
                                    // it is clicked, not when it is set up.
                                    playerControlListener.showMessage(ShareText.getShareText(getContext(), videoSelector.getSelectedMediaItem()));
                                }
                            });
                        }

                        if (facebookButton != null) {
                            facebookButton.setVisibility(VISIBLE);
                            facebookButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playerControlListener.showSubtitle(ShareText.getShareLink(getContext(), videoSelector.getSelectedMediaItem()));
                                }
                            });
                        }
                        if (shareBtn != null) {
                            shareBtn.setVisibility(VISIBLE);
                            shareBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playerControlListener.showNotice(ShareText.getShareText(getContext(), videoSelector.getSelectedMediaItem()));
                                }
                            });
                        }
                    }
                } else if (curtainItem.curtain instanceof TwitterView) {
                    // Info --> Platform-Twitter
                    setupTwitterView((TwitterView)curtainItem.curtain, items);

                } else if (curtainItem.curtain instanceof DebugView) {
                    // Keeps the debug curtain for later use.
                    debugView = (DebugView) curtainItem.curtain;
                }

                // The first tab in the list becomes current even if it is not fullscreen. Its
                // button is not activated here because setCurrentCurtain is not called.
                if (currentCurtain == null) {
                    videoSelector.setCallbackDuringFling(curtainItem.curtain.isOverlay());
                    currentCurtain = curtainItem.curtain;
                }
            }
        }

    }

    /**
     * A null argument is ignored. The curtain must be one of curtainItems, otherwise
     * findCurtainItem returns null and reading .button throws.
     */
    void setCurrentCurtain(Curtain curtain) {
        if (curtain != null) {
            if (currentCurtain != null) {
                setButtonActivated(findCurtainItem(currentCurtain).button, false);
                currentCurtain.onHide();
            }

            setButtonActivated(findCurtainItem(curtain).button, true);
            currentCurtain = curtain;
            currentCurtain.onShow();

            // Pushes the current video into the newly shown curtain. updateCurtainMedia skips this
            // while currentVideo is null.
            updateCurtainMedia(currentVideo);
        }
    }

    /**
     * Linear search by identity that returns null when no tab holds the curtain.
     */
    private CurtainBuilder.CurtainTab findCurtainItem(Curtain Curtain) {
        for (CurtainBuilder.CurtainTab curtainItem : curtainItems) {
            if (curtainItem.curtain == Curtain) {
                return curtainItem;
            }
        }

        return null;
    }

    /**
     * Only Button views get the activated state. The settings tab uses an ImageButton, which is
     * not a Button, so it is never marked active.
     */
    private static void setButtonActivated(View view, boolean isChecked) {
        if (view instanceof  Button) {
            Button b = (Button) view;
            b.setActivated(isChecked);
        }
    }

    /**
     * A web curtain gets the flipper's measured height, which is 0 before the first layout pass,
     * and a related item chosen by its position among web tabs. Every other curtain gets the video
     * and the section item whose id matches the video, so that branch needs section to be set.
     */
    public final void updateCurtainMedia(Video video) {

        if (currentCurtain != null && video != null) {
            if (currentCurtain instanceof WebCurtainView) {
                int height = curtainFlipper.getMeasuredHeight();

                ((WebCurtainView) currentCurtain).setHeight(height);
                currentCurtain.setMediaItem(getRelatedMediaItem());

            } else {
                currentCurtain.setVideo(video);
                currentCurtain.setMediaItem(section.findItem(video.getItemId()));
            }
        }
    }

    /**
     * Counts the web tabs that come before the current one, and that count indexes the section's
     * related items. For the tabs [Info, Web A, EPG, Web B] with Web B current, Info and EPG are
     * skipped, Web A raises the index to 1, and Web B stops the loop, so related item 1 is
     * returned.
     */
    private Item getRelatedMediaItem() {
        // determine index of web view
        int index = 0;
        for (CurtainBuilder.CurtainTab curtainItem : curtainItems) {
            if (curtainItem.curtain instanceof  WebCurtainView == false) {
                continue;
            }
            if (curtainItem.curtain == currentCurtain) {
                break;
            }
            index++;
        }

        return section.getRelatedItems().get(index);
    }

    /**
     * Uses the first TwitterParam in the list and stops there. If the list has none, the view gets
     * no params and no listener. Picked items go to addMediaItem, and an authorization request
     * shows the param's authorizationParam as a message.
     */
    private void setupTwitterView(TwitterView twitterView, Vector<CurtainBuilder.CurtainListener> items) {
        for (CurtainBuilder.CurtainListener item  : items) {
            if (item instanceof CurtainBuilder.TwitterParam == false) {
                continue;
            }

            final CurtainBuilder.TwitterParam twitterParam = (CurtainBuilder.TwitterParam) item;

            twitterView.setTwitterBuilderParam(twitterParam);
            twitterView.setCurtainEventListener(new CurtainEventListener() {
                @Override
                public final void onMediaItemSelected(Item item) {
                    playerControlListener.addMediaItem(item);
                }

                @Override
                public final void onAuthorizationRequired() {
                    playerControlListener.showMessage(twitterParam.authorizationParam);
                }
            });
            break;
        }
    }

    /**
     * Takes effect on the next updateSeekBar call.
     */
    public void setNativeDuration(long durationMillis) {
        // Read only on the VOD path for sources without a player param. A value of 0 or less shows
        // the placeholder instead of a duration.
        nativeDuration = durationMillis;
    }

    /*
        Tick clock
     */
    private boolean paused = false;
    /**
     * Picks the setup from the video's best source. A seekable param gives the live DVR bar with
     * param.duration. A non-seekable param is resolved by its seekType. With no param, a live
     * position hides the bar, and anything else becomes VOD with nativeDuration. A null video
     * changes nothing, not even the touch area check.
     */
    public final void updateSeekBar(Video currentVideo) {

        if (currentVideo != null) {
            // The playback position is consulted only when the source has no param.
            PlaybackPosition offset = currentVideo.getPlaybackPosition();
            QualityUrl bestSource = currentVideo.getBestSource();
            if (bestSource.hasParam()) {
                if (bestSource.param.seekable) {
                    setSeekBarForLiveDvr(bestSource.param.duration);
                } else {
                    configureBackEndSeeking(bestSource.param);
                }
            } else if (offset.isLive()) {
                seekBarSeekable = false;
                seekBarRoot.setVisibility(View.GONE);
            } else {
                setSeekBarForVod(nativeDuration);
            }
            updateTouchAreaSize();
        }
    }

    /**
     * BACKEND and NATIVE set up the same bar; seekToPosition is where they differ. NOT_SEEKABLE
     * hides the bar. Any other seek type leaves the current state as it is.
     */
    private void configureBackEndSeeking(PlayerParam param) {

        if(param.seekType == PlayerParam.SeekType.BACKEND){
            // TOGGLE --> BACKEND
            setSeekBarForVod(param.duration);
            // Setting this again makes the flag true even when seekBarEnabled is false and
            // setSeekBarForVod did nothing.
            seekBarSeekable = true;
        } else if (param.seekType == PlayerParam.SeekType.NATIVE) {
            setSeekBarForVod(param.duration);
            // TOGGLE --> NATIVE
            seekBarSeekable = true;
        } else if (param.seekType == PlayerParam.SeekType.NOT_SEEKABLE) {
            // TOGGLE --> NONE
            seekBarRoot.setVisibility(View.GONE);
            seekBarSeekable = false;
        }
    }

    /**
     * The duration label fades in only when it changes from hidden to a real value. A first call
     * with 0 shows the hidden placeholder, and a later call with 5400000 sets the formatted
     * duration and fades it in once.
     */
    private void setSeekBarForVod(long durationMillis){
        if(seekBarEnabled){
            // layout
            seekBarRoot.setVisibility(View.VISIBLE);

            if (durationMillis > 0) {
                durationText.setText(TimeFormat.format(durationMillis));
                if (durationText.getVisibility() == View.INVISIBLE) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                    durationText.startAnimation(fadeInAnimation);
                    durationText.setVisibility(View.VISIBLE);
                }
            } else {
                durationText.setText("XX:XX:XX");
                durationText.setVisibility(View.INVISIBLE);
            }

            // The cast limits durations to Integer.MAX_VALUE milliseconds, about 24.8 days; larger
            // values wrap.
            seekBar.setMax((int) durationMillis);

            // progress to progressBar
            int progress = playerControlListener.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
            }

            // controller
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new ProgressTicker(), 1000L);

            seekBarSeekable = true;
            // Asks for a new layout so the shown seek bar root is measured.
            requestLayout();
        }
    }

    /**
     * Unlike the VOD setup, this removes the ticker and posts no new one, so the bar moves only
     * when updateSeekBar runs again.
     */
    private void setSeekBarForLiveDvr(long totalTimeline) {
        if(seekBarEnabled){
            // layout
            seekBarRoot.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.GONE);

            // let elapsedTime field has a fixed width and no adaptive resize during format changing
            elapsedTimeText.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.button_min_width));
            elapsedTimeText.setGravity(Gravity.CENTER_HORIZONTAL); // don't jump during format pres.time->XX:XX:XX until XX min. offs.

            // progress to progressBar
            int progress = playerControlListener.getPosition();
            // For a total of 3600000 and a position of 3000000 the remainder is 600000, shown
            // through formatLiveOffset as a time-ago text. A position beyond the total gives a
            // negative remainder and the present-time text.
            int remainingTimeline = (int) totalTimeline - progress;
            String elapsedTimeLabel = (remainingTimeline >= 0 ? formatLiveOffset(remainingTimeline) : getResources().getString(R.string.present_time));
            elapsedTimeText.setVisibility(View.VISIBLE);
            elapsedTimeText.setText(elapsedTimeLabel);

            // controller
            seekBar.setMax((int) totalTimeline);
            seekBar.setProgress(playerControlListener.getPosition());
            handler.removeCallbacksAndMessages(null);

            seekBarSeekable = true;
        }
    }

    private String formatLiveOffset(long offset) {
        // Fills the time_ago format string with the formatted offset when the offset is positive.
        // An offset of 0 or less gives the present-time text.
        return offset > 0 ? String.format(getResources().getString(R.string.time_ago), TimeFormat.format(offset)) : getResources().getString(R.string.present_time);
    }

    /* SeekBar start */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label changes only for progress above 0 or for a user change, and only with a
        // current video. For a seekable param source it shows the distance to the live edge: with
        // a duration of 7200000 and progress at 7200000 the offset is 0, so the present-time text
        // appears.
        if ((progress > 0 || fromUser) && currentVideo != null) {

            CharSequence oldProgress = elapsedTimeText.getText();
            int newProgress = progress;

            boolean vod = true;

            QualityUrl bestSource = currentVideo.getBestSource();
            if (bestSource.hasParam()) {
                if (bestSource.param.seekable) {
                    vod = false;
                    newProgress = (int) bestSource.param.duration - progress;
                }
            }
            // the placeholder is always set from this literal, so an identity check is used
            if (oldProgress == "XX:XX:XX") {
                if (vod) {
                    elapsedTimeText.setText(TimeFormat.format(progress));
                } else {
                    elapsedTimeText.setText(formatLiveOffset(newProgress));
                }

                Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                elapsedTimeText.startAnimation(fadeInAnimation);
                elapsedTimeText.setVisibility(View.VISIBLE);
            } else {
                if (vod) {
                    elapsedTimeText.setText(TimeFormat.format(progress));
                } else {
                    elapsedTimeText.setText(formatLiveOffset(newProgress));
                }
            }

        }

        // With a key or D-pad, each step seeks at once. Touch drags instead seek once, when
        // tracking stops.
        if (fromUser && isSeekBarFocused()) {
            seekToPosition(getCurrentPositionFromSeekBarAsMillis());
        }
    }

    private boolean isSeekBarFocused() {
        // Focus outside touch mode means the bar is being driven by keys rather than by a finger.
        return (seekBar.isInTouchMode() == false && seekBar.hasFocus());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        userSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        userSeeking = false;
        // A touch drag ends here and seeks once. A focused, key-driven bar has already sought in
        // onProgressChanged.
        if (isSeekBarFocused() == false) {
            seekToPosition(getCurrentPositionFromSeekBarAsMillis());
        }
    }

    /**
     * BACKEND sources restart playback through playVideoAt, and NATIVE sources use queueVideoAt.
     * Any other param seek type does nothing. Sources without a param also use queueVideoAt. A
     * missing listener or video is ignored.
     */
    final void seekToPosition(int progress){
        if (playerControlListener != null && currentVideo != null) {
            QualityUrl bestSource = currentVideo.getBestSource();
            if (bestSource.hasParam()) {

                if(bestSource.param.seekType == PlayerParam.SeekType.BACKEND){
                    playerControlListener.playVideoAt(currentVideo, progress);
                } else if(bestSource.param.seekType == PlayerParam.SeekType.NATIVE){
                    playerControlListener.queueVideoAt(currentVideo,progress);
                }
            } else {
                playerControlListener.queueVideoAt(currentVideo, progress);
            }
        }
    }

    /**
     * For a seekable param source this returns the distance from the live edge as max minus
     * progress: max 3600000 and progress 3000000 give 600000. Other sources return the progress
     * itself, and a null video returns 0.
     */
    public int getCurrentPositionFromSeekBarAsMillis() {
        if (currentVideo != null) {
            QualityUrl bestSource = currentVideo.getBestSource();
            if (bestSource.hasParam() && bestSource.param.seekable) {
                int max = seekBar.getMax();
                int progress = seekBar.getProgress();
                return max - progress;
            } else {
                return seekBar.getProgress();
            }
        }
        return 0;
    }

    public int getDuration() {
        // Returns the last max given to the seek bar, which is the duration from the most recent
        // setup.
        return seekBar.getMax();
    }

    /* SeekBar stop */

    /* Curtain start */

    @Override
    public final void onSingleTap() {
        // A single tap on the touch area forwards stop to the listener.
        playerControlListener.stop();
    }

    /**
     * When allowed, registers a global layout listener that reports the touch area's measured size
     * in pixels to the listener's setProgress. Otherwise it only clears the pending flag.
     */
    final void updateTouchAreaSize() {
        // we need the measurement of the TouchArea View

        if (touchAreaReady && !layoutListenerPending) {
            // Wir holen uns das ViewTreeOnserver der TouchArea
            // und erzeugen einen GlobalLayoutListener. Der wird getriggert, sobald das Layout fertig ist.
            // Erst dann hat das System die View so ausgemessen, dass wir auch wirklich die Daten haben

            ViewTreeObserver treeObserver = touchArea.getViewTreeObserver();
            // Adding a listener to an observer that is no longer alive throws
            // IllegalStateException, so the check comes first.
            if (treeObserver.isAlive()) {
                layoutListenerPending = true;

                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public final void onGlobalLayout() {
                        // This method is deprecated as of API 16 (Jelly-Bean) and replaced by removeOnGlobalLayoutListener
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself from a freshly fetched observer, because
                            // the one captured earlier may no longer be alive.
                            touchArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            touchArea.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // Get the size into the correct system
                        int width = touchArea.getMeasuredWidth();
                        int height = touchArea.getMeasuredHeight();

                        if(isActionBarOverlay()) {
                            getActionBarHeight();
                        }

                        // Test for valid values, in particular important in case onGlobalLayout is called more than once.
                        if (width != 0 && height != 0) {
                            playerControlListener.setProgress(width, height);
                        }
                    }
                });
            }
        } else {
            // Clearing the flag here lets the next call register a listener again.
            layoutListenerPending = false;
        }
    }

    /* Control the visiblity of player panels */

    public final void hideControls() {
        // The order of steps: show the selector's section, hide all curtains, stop the ticker,
        // fade out the selector and panels, slide out the curtain, and hide this view when the
        // slide ends.
        videoSelector.showSection();

        // Pause the Curtains
        for (CurtainBuilder.CurtainTab curtainItem : curtainItems) {
            // Every curtain receives onHide, not only the current one.
            curtainItem.curtain.onHide();
        }

        // Stop the timer for update the seekBar
        handler.removeCallbacksAndMessages(null);

        // Fade out the VideoSelector and everything else
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        videoSelector.playAnimation(fadeOutAnimation);

        if(seekBarEnabled){
            // Both panels share one Animation instance.
            buttonPanel.startAnimation(fadeOutAnimation);
            controlPanel.startAnimation(fadeOutAnimation);
        }

        // Slide out the Curtain
        Animation slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.transition_out_from_left);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                // The outer view is hidden only when the slide-out animation ends.
                setVisibility(GONE);
            }
        });
        curtain.startAnimation(slideOutAnimation);
    }

    public Item getFocusedMediaItem() {
        // The same selected item that the share buttons read when clicked.
        return videoSelector.getSelectedMediaItem();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The screen is gone: ends the ticker, which would otherwise repost itself for ever.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /* Worker */
    private final class ProgressTicker implements Runnable {
        @Override
        public final void run() {
            // Skips the update while playback is stopped, while the bar has key focus, or while
            // the user is dragging. In all three cases the ticker still reposts.
            if (playerControlListener.isPlaying() && isSeekBarFocused() == false && !userSeeking) {
                int position = playerControlListener.getPosition();
                seekBar.setProgress(position);
            }
            // Reposts unconditionally. The chain ends only through removeCallbacksAndMessages in
            // the seek bar setup, in hideControls or when the view leaves its window.
            handler.postDelayed(this, 1000L);
        }
    }
}
