/*
 * Shows a full-screen channel picker driven by a remote control. It lays a list of channels from
 * the host's section, a panel with the focused channel's programs, a badge for typing a channel
 * number, and an action bar opened with MENU over the host activity. Every key goes through one
 * dialog key listener. That listener cancels all pending tasks on the shared Handler and then
 * re-posts a six-second HideTask, so HideTask runs only after keys stop. Program data comes
 * straight from a channel or later through onItemChanged from the BackgroundLoader this dialog
 * joins in onStart and leaves in onStop. The host activity is reached through instanceof checks on
 * getActivity(), except in onResume, which requires it to be a DialogInterface.OnDismissListener.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.FixedFocusPointListView;
import com.eldelin.fuugo.coremobile.ui.host.ChannelSelectorHost;
import com.eldelin.fuugo.coremobile.ui.host.FragmentHelper;
import com.eldelin.fuugo.coremobile.ui.player.tv.ChannelJumpingBadgeFragment;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView.MediaItemSelectionListener;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.utils.TimeFormat;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Receives loader results through onItemChanged as an ItemObserver. The view fields below are
 * bound in onCreateView and stay null until then.
 */
@Deprecated
public final class ChannelSelectorDialog extends DialogFragment implements ItemObserver {

    /**
     * The key listener reads this list's mediaItems and focusedItem fields directly to move the
     * focus one entry at a time.
     */
    public FixedFocusPointListView channelList;
    
    /**
     * Panel holding the program fields below. A CENTER release makes it visible, and LEFT and
     * RIGHT act only while it is shown.
     */
    View programInfo;
    
    /**
     * Starts as GONE and is shown only when RIGHT expands the details and the
     * cfg_show_program_image_in_epg flag is on.
     */
    ImageView programImage;

    private TextView programTitle;

    TextView programDescription;

    private TextView durationTitle;

    private TextView programDuration;

    TextView startTimeTitle;

    TextView programStartTime;
    
    /**
     * setProgramInfo fills it from the on-air program's duration and elapsed time, and
     * ProgramProgressTask refreshes it. clearProgramInfo sets both its max and its progress to
     * zero.
     */
    private ProgressBar progressBar;
    
    /**
     * Hidden until MENU. While it is visible the key listener swallows every key except MENU and
     * CENTER, and while it has focus only a MENU release gets through to the switch.
     */
    View actionBar;
    
    private ImageButton settingsButton;

    private ImageButton epgButton;
    
    private ImageButton shareButton;

    private View arrowLeft;

    private View arrowRight;
    
    /**
     * Shows the focused channel's LOGICAL_NUMBER and is kept vertically centered on the list's
     * focus area by the geometry listener.
     */
    TextView channelNumberBadge;
    
    /**
     * Replaced as a whole by setCurrentProgramInfo. LEFT and RIGHT navigate it by the position of
     * currentProgram.
     */
    Vector<Item> futurePrograms = new Vector<Item>();

	/**
	 * Each dialog owns its own loader. This dialog is added as its listener in onStart and removed
	 * in onStop, so onItemChanged arrives only while the dialog is started.
	 */
	private PlaybackObserver programLoader = new BackgroundLoader();
	
    /**
     * Posted 650 ms after a CENTER release to report the focused channel to the host.
     */
    SectionsFocusTask sectionsFocusTask = new SectionsFocusTask();

    /**
     * Posted six seconds after onStart, and again at the end of every key event that reaches the
     * switch.
     */
    HideTask hideTask = new HideTask();

    /**
     * Posted one minute after a CENTER release. All three tasks share handler, and each
     * removeCallbacksAndMessages(null) cancels them together.
     */
    ProgramProgressTask progressTask = new ProgramProgressTask();

    /**
     * The no-argument constructor binds to the looper of the thread that builds the dialog. The
     * tasks touch views, so that must be the main thread.
     */
    Handler handler = new Handler();

    /**
     * Set by the first RIGHT, which expands the description to four lines. While it is true, RIGHT
     * and LEFT step through futurePrograms, LEFT at the first entry collapses again, and CENTER
     * stops refilling the panel.
     */
    boolean detailsExpanded = false;

    /**
     * The last non-null program passed to setProgramInfo. It is compared by reference with
     * futurePrograms entries, so it must be the same object the list holds for LEFT and RIGHT to
     * find its position.
     */
    Item currentProgram = null;
	
	/**
	 * Construct a new 'ChannelSelectorDialog'.
	 */
	public static ChannelSelectorDialog newInstance() {
		// No arguments are stored. All state comes from the host activity when the view is created
		// and started.
		return new ChannelSelectorDialog();
	}

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Use a translucent full-screen style for the dialog.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }
    
    
    @Override
    public final void onResume() {
        super.onResume();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        								  ViewGroup.LayoutParams.MATCH_PARENT);
    	getDialog().setCanceledOnTouchOutside(true);
    	// Precondition: the host activity must implement DialogInterface.OnDismissListener, or
    	// this cast throws ClassCastException each time the dialog resumes.
    	final DialogInterface.OnDismissListener host = (DialogInterface.OnDismissListener) getActivity();
    	// This replaces the listener DialogFragment set on its dialog, which is why the fragment's
    	// own onDismiss is forwarded by hand before the host is told.
    	getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
    	    @Override
    	    public void onDismiss(DialogInterface dialog) {
    	        // the fragment's own handling removes it, so the host can open it again
    	        ChannelSelectorDialog.this.onDismiss(dialog);
    	        host.onDismiss(dialog);
    	    }
    	});
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * Inflates the channel selector layout and wires up its views and listeners.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_channel_selector2, container, false);
        channelList = (FixedFocusPointListView) v.findViewById(R.id.channel_stuff);
        programInfo = v.findViewById(R.id.program_info);
        programImage = (ImageView) v.findViewById(R.id.program_image);
        // The image, the duration and start-time titles and the action bar start hidden.
        // setProgramInfo and the key listener reveal them as data and keys arrive.
        programImage.setVisibility(View.GONE);
        programTitle = (TextView) v.findViewById(R.id.program_title);
        programDescription = (TextView) v.findViewById(R.id.program_description);
        durationTitle = (TextView) v.findViewById(R.id.program_duration_title);
        durationTitle.setVisibility(View.INVISIBLE);
        programDuration = (TextView) v.findViewById(R.id.program_duration);
        programStartTime = (TextView) v.findViewById(R.id.program_start_time);
        startTimeTitle = (TextView) v.findViewById(R.id.program_start_time_title);
        startTimeTitle.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar) v.findViewById(R.id.program_progress);
        actionBar = v.findViewById(R.id.video_player_action_bar);
        actionBar.setVisibility(View.INVISIBLE);
        arrowLeft = v.findViewById(R.id.arrow_left);
        arrowRight = v.findViewById(R.id.arrow_right);
        channelNumberBadge = (TextView) v.findViewById(R.id.channel_number_badge);
        settingsButton = (ImageButton) v.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three buttons does nothing unless the activity implements
                // FragmentHelper. Each first reports this fragment's tag through onTagSelected and
                // then asks the host for its own action, which is the only difference between the
                // three handlers.
                if (getActivity() instanceof FragmentHelper) {
                    FragmentHelper host = ((FragmentHelper) getActivity());
                    host.onTagSelected(getTag());
                    host.openSettings();
                }
            }
        });
        epgButton = (ImageButton) v.findViewById(R.id.epg_button);
        epgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FragmentHelper) {
                    FragmentHelper host = ((FragmentHelper) getActivity());
                    host.onTagSelected(getTag());
                    host.openEpg();
                }
            }
        });
        shareButton = (ImageButton) v.findViewById(R.id.video_player_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FragmentHelper) {
                    FragmentHelper host = ((FragmentHelper) getActivity());
                    host.onTagSelected(getTag());
                    host.shareProgram();
                }
            }
        });
        
        if (getActivity() instanceof FragmentHelper) {
            getActivity();
        }

        // Without a ChannelSelectorHost the list is never filled. With one, a null section gives
        // an empty list, and otherwise the focus starts on the host's current item.
        if (getActivity() instanceof ChannelSelectorHost) {
            ChannelSelectorHost host = (ChannelSelectorHost) getActivity();
            Section section = host.getSection();
            if (section != null) {
                // populate media items.
                channelList.setMediaItems(section.getItems());
                Item initialItem = host.getCurrentItem();
                channelList.setFocusToItem(initialItem);
            }
            else {
                channelList.setMediaItems(new Vector<Item>());
            }
        }

        // getDialog() must be non-null here, so this fragment has to be shown as a dialog and not
        // embedded as a plain fragment.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consumed becomes true only in switch cases that acted on the key. The early
                // returns above settle presses and the action-bar cases before the switch runs.
                boolean consumed = false;
                // While the action bar holds focus, its buttons get every key except MENU. A MENU
                // press is swallowed here, and only the MENU release goes on to the MENU case,
                // which hides the bar again.
                if (actionBar.hasFocus()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                        // menu button
                        case KeyEvent.KEYCODE_MENU:
                            return true;
                        }
                        return false;
                    }
                    // only handle menu key events
                    else {
                        switch (keyCode) {
                        // menu button
                        case KeyEvent.KEYCODE_MENU:
                            break;
                        // all other cases
                        default:
                            return false;
                        }
                    }
                }
                
                // Cancels the pending hide, selection and progress tasks for every key that gets
                // this far. Presses of handled keys then return before the hide task is re-posted
                // at the end, so holding a key keeps HideTask off until the release re-posts it.
                handler.removeCallbacksAndMessages(null);
                
                // handled keys are consumed when pressed and acted upon when released
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                		((keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                				(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
								(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
								(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
								(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ||
                				(keyCode == KeyEvent.KEYCODE_MENU) ||
                				(keyCode == KeyEvent.KEYCODE_0) ||
                				(keyCode == KeyEvent.KEYCODE_1) ||
                				(keyCode == KeyEvent.KEYCODE_2) ||
                				(keyCode == KeyEvent.KEYCODE_3) ||
                				(keyCode == KeyEvent.KEYCODE_4) ||
                				(keyCode == KeyEvent.KEYCODE_5) ||
                				(keyCode == KeyEvent.KEYCODE_6) ||
                				(keyCode == KeyEvent.KEYCODE_7) ||
                				(keyCode == KeyEvent.KEYCODE_8) ||
                				(keyCode == KeyEvent.KEYCODE_9))) {
                	return true;
                } else if (actionBar.isShown() && (keyCode != KeyEvent.KEYCODE_MENU) && (keyCode != KeyEvent.KEYCODE_DPAD_CENTER)) {
                	return true;
                }
                
				switch (keyCode) {
                    // The ten digit cases are the same apart from the digit. If the jumping badge
                    // already exists as a child fragment, the digit is appended; if not, a new
                    // badge started with that digit is added under the shared tag, so later digits
                    // find it. Example: releasing 1 and then 2 creates the badge with 1 and then
                    // appends 2.
                    case KeyEvent.KEYCODE_0:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(0);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(0);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            // The tag here must match the findFragmentByTag lookup in every digit
                            // case, or each digit would add another badge on top of the last.
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_1:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(1);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(1);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_2:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(2);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(2);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_3:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(3);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(3);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_4:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(4);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(4);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_5:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(5);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(5);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_6:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(6);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(6);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_7:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(7);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(7);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_8:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(8);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(8);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_9:
                    {
                        Fragment digitFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
                        new StringBuilder().append("updateChannelJumpingBadge() - ").append(digitFragment);
                        if (digitFragment instanceof ChannelJumpingBadgeFragment) {
                            ((ChannelJumpingBadgeFragment) digitFragment).appendDigit(9);
                        } else {
                            ChannelJumpingBadgeFragment fragment = ChannelJumpingBadgeFragment.newInstance(9);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in,
                                	                        R.anim.fade_out,
                                	                        R.anim.fade_in,
                                	                        R.anim.fade_out);
                            transaction.add(R.id.channel_selector_root, fragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
                            transaction.show(fragment);
                            transaction.commit();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    {
                        // Acts only while the action bar is hidden. With the bar visible, a CENTER
                        // release leaves consumed false.
                        if (!actionBar.isShown()) {
                            // show the program info of the focused channel and select the channel after a short delay
                            if (!detailsExpanded) {
                                // When the details are expanded, this refill is skipped and the
                                // panel stays on whatever program LEFT and RIGHT reached.
                                Item current = channelList.getFocusedItem();
                                if (current instanceof Channel) {
                                    setCurrentProgramInfo((Channel) current);
                                }
                                programInfo.setVisibility(View.VISIBLE);
                            }
                            // Cancels again before posting, so only this release's tasks are
                            // pending. The host hears of the focused item after 650 ms and the bar
                            // refreshes once after a minute, but any key that reaches the earlier
                            // cancel drops both.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(sectionsFocusTask, 650);
                        	handler.postDelayed(progressTask, DateUtils.MINUTE_IN_MILLIS);
                            consumed = true;
                        }
                    }
                    break;
                    case KeyEvent.KEYCODE_MENU:
                    {
                        // Showing the bar dims the list and panel to 40% opacity, hides the badge
                        // and moves focus into the bar. Hiding it restores full opacity and the
                        // badge.
                        if (!actionBar.isShown()) {
                            actionBar.setVisibility(View.VISIBLE);
                            channelList.setAlpha(0.4f);
                            programInfo.setAlpha(0.4f);
                            channelNumberBadge.setVisibility(View.INVISIBLE);
                            actionBar.requestFocus();
                        } else {
                            actionBar.setVisibility(View.INVISIBLE);
                            channelList.setAlpha(1.0f);
                            programInfo.setAlpha(1.0f);
                            channelNumberBadge.setVisibility(View.VISIBLE);
                            actionBar.clearFocus();
                        }
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        // Moves focus one entry up unless it is already first. If the focused item
                        // is not in mediaItems, indexOf gives -1 and the focus stays put. Example:
                        // focus at index 3 moves to index 2, and at index 0 nothing moves.
                        if (channelList.mediaItems.indexOf(channelList.focusedItem) == 0) {
                            // nothing to do
                        } else {
                            int currentIndex = channelList.mediaItems.indexOf(channelList.focusedItem);
                            // only if currentIndex is a valid index we can try to jump
                            if (currentIndex != -1) {
                            	currentIndex -= 1;
                                channelList.setFocusToItem(channelList.mediaItems.get(currentIndex));
                            }
                        }
                        // Runs even when the focus did not move, so UP at the top blanks the panel
                        // and refills it for the same channel.
                        clearProgramInfo();
                        showItemInfo(channelList.getFocusedItem());
                        consumed = true;
                    }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    {
                        // Mirrors UP and stops at the last index. With an empty list, indexOf
                        // returns -1, which equals size() - 1, so nothing moves.
                        if (channelList.mediaItems.indexOf(channelList.focusedItem) == (channelList.mediaItems.size() - 1)) {
                            // nothing to do
                        } else {
                            int currentIndex = channelList.mediaItems.indexOf(channelList.focusedItem);
                            // only if currentIndex is a valid index we can try to jump
                            if (currentIndex != -1) {
                            	currentIndex += 1;
                                channelList.setFocusToItem(channelList.mediaItems.get(currentIndex));
                            }
                        }
                        clearProgramInfo();
                        showItemInfo(channelList.getFocusedItem());
                        consumed = true;
                    }
                    break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // show previous program or collapse full program info
                        if (programInfo.isShown() && detailsExpanded) {
                        	boolean atTop = false;
                            if (!futurePrograms.isEmpty()) {
                                // Reference comparison with the first entry of futurePrograms.
                                // With no future programs there is nothing to step back to, so the
                                // expanded panel counts as being at the top and collapses.
                                atTop = (futurePrograms.firstElement() == currentProgram);
                            } else {
                                atTop = (detailsExpanded);
                            }
                            if (atTop) {
                                // collapse program info
                                detailsExpanded = false;
                                programDescription.setLines(1);
                                programDescription.setEllipsize(TextUtils.TruncateAt.END);
                                programStartTime.setVisibility(View.INVISIBLE);
                                startTimeTitle.setVisibility(View.INVISIBLE);
                                programImage.setVisibility(View.GONE);
                            } else {
                                // reset title and description
                                if (!futurePrograms.isEmpty() &&
                                		(futurePrograms.firstElement() != currentProgram)) {
                                    // Steps back one entry. Example: with A, B and C in
                                    // futurePrograms and C shown, LEFT shows B, the next LEFT
                                    // shows A, and the one after that collapses the details.
                                    int currentIndex = (futurePrograms.indexOf(currentProgram));
                                    currentIndex -= 1;
                                    setProgramInfo(futurePrograms.get(currentIndex));
                                }
                            }
                        }
                        consumed = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // show full program info
                        if (programInfo.isShown()) {
							// The first RIGHT expands the description to four unclipped lines and,
							// if the config flag allows, shows the image. Later RIGHTs step
							// forward and stop at the last entry. Example: with A, B and C and A
							// shown, two more RIGHTs show B and then C, and a further one does
							// nothing.
							if (!detailsExpanded) {
                                detailsExpanded = true;
                                programDescription.setLines(4);
                                programDescription.setEllipsize(null);
                                if (getResources().getBoolean(R.bool.cfg_show_program_image_in_epg)) {
                                    programImage.setVisibility(View.VISIBLE);
                                }
                            } else {
	                            // reset title and description
	                            if (!futurePrograms.isEmpty()) {
	                            	if (futurePrograms.lastElement() != currentProgram) {
		                                int currentIndex = (futurePrograms.indexOf(currentProgram));
		                                currentIndex += 1;
		                                setProgramInfo(futurePrograms.get(currentIndex));
		                                int size = futurePrograms.size();
		                            }
	                            }
                            }
                        }
                        consumed = true;
                        break;
                    // Other keys, such as BACK, are left unconsumed for the dialog's normal
                    // handling and still re-post the hide task below.
                    default:
                        break;
                }

                // Re-posted after every key event that reaches the switch, handled or not.
                // HideTask therefore runs six seconds after the last such key unless a later key
                // cancels it.
                handler.postDelayed(hideTask, DateUtils.SECOND_IN_MILLIS * 6);
		        
                return consumed;
			}
		});
        
        channelList.setFocusAreaGeometryListener(new FixedFocusPointListView.FocusAreaGeometryListener() {
			
			@Override
			public final void onFocusAreaChanged(int top, int bottom) {
				// Keeps the panel's bottom edge on the focus area's bottom and centers the badge
				// in the focus area.
				ChannelSelectorDialog.this.programInfo.setBottom(bottom);
				
				int listHeight = bottom - top;
				// Example: top 200, bottom 320 and a badge 40 high give (120 - 40) / 2 + 200 = 240
				// for the badge's y. If the badge has not been measured, its height reads 0 and
				// its top edge, not its center, lands at the middle.
				int centerY = listHeight - channelNumberBadge.getMeasuredHeight();
				centerY /= 2;
				centerY += top;
		
				ChannelSelectorDialog.this.channelNumberBadge.setY(centerY);
			}
		});
        

        return v;
    }

    /**
     * Registers for program updates and schedules hiding the dialog.
     */
    @Override
    public final void onStart() {
        super.onStart();
        programLoader.addListener(this);
        // Schedules the first hide, so HideTask runs six seconds after start if no key arrives.
        handler.postDelayed(hideTask, DateUtils.SECOND_IN_MILLIS * 6);
        if (getActivity() instanceof ChannelSelectorHost) {
            // Fills the badge and panel for the host's current item, the same item onCreateView
            // focused in the list.
            showItemInfo(((ChannelSelectorHost) getActivity()).getCurrentItem());
        }
    }

    /**
     * Items that are not channels, null included, leave the badge and panel untouched. After UP or
     * DOWN that leaves them blank, since clearProgramInfo has already run.
     */
    public final void showItemInfo(Item item) {
        if (item instanceof Channel) {
            channelNumberBadge.setText(item.getMetadata(Item.MetadataKey.LOGICAL_NUMBER));
            Channel channel = (Channel) item;
            channel.setExpanded(true);
            // Program info is filled in directly only when isPlayable() is false. For an expanded
            // channel without programs, any loader property is cleared and the panel is left as it is.
            if (channel.isPlayable()) {
                if (programLoader.hasProperty(channel)) {
                    programLoader.clearProperty(channel);
                }
            } else {
                setCurrentProgramInfo(channel);
            }
        }
    }

	@Override
	public final void onItemChanged(ItemObserver caller, Item mediaItem, boolean success) {
		new StringBuilder().append("onLoaded() - ").append(mediaItem);
		if (mediaItem instanceof Channel) {
			// Only an update for the channel that currently has focus may fill the panel. Updates
			// for channels already scrolled past are ignored so they cannot overwrite it. This
			// undoes the setExpanded(true) done in showItemInfo.
			if (mediaItem == channelList.getFocusedItem()) {
				Channel channel = (Channel) mediaItem;
				channel.setExpanded(false);
                setCurrentProgramInfo(channel);
			}
		}
	}

    /**
     * Builds a fresh futurePrograms list from the channel's schedule and then shows the program
     * ScheduleUtils.getCurrent picks. If that program is null, the panel keeps its previous
     * contents and currentProgram does not change.
     */
    private void setCurrentProgramInfo(Channel channel) {
        new StringBuilder().append("setCurrentProgramInfo() - ").append(channel);
        
        Vector<Item> programs = channel.getPrograms();
        Vector<Item> futurePrograms = new Vector<Item>();

        int currentIndex = ScheduleUtils.findCurrentIndex(programs);
        if (currentIndex >= 0) {
            // The copy runs from the current program to the last one. Example: 5 programs with the
            // current one at index 2 copies indices 2 to 4. A negative index (no current program
            // found) leaves the list empty.
            futurePrograms.addAll(programs.subList(currentIndex, programs.size()));
        }
        this.futurePrograms = futurePrograms;
        new StringBuilder().append("... nro of Programs: ").append(channel.getPrograms().size());
        new StringBuilder().append("... nro of future Programs: ").append(this.futurePrograms.size());
        // Picks the displayed program from the channel's full schedule, not from futurePrograms.
        Item current = ScheduleUtils.getCurrent(channel.getPrograms());
        setProgramInfo(current);
        
        this.futurePrograms.isEmpty();
    }
    
    /**
     * A null program is ignored. Any other program sets the title, the description and
     * currentProgram, but only a ScheduledItem updates the duration, progress, start time and
     * image, so other items leave those fields from the previous program.
     */
    final void setProgramInfo(Item program) {
    	if (program != null) {
    		new StringBuilder().append("setProgramInfo() - ").append(program);
    		currentProgram = program;
            programTitle.setText(program.getMetadata(Item.MetadataKey.TITLE));
            programDescription.setText(program.getMetadata(Item.MetadataKey.DESCRIPTION));
            if (program instanceof ScheduledItem) {
            	ScheduledItem scheduled = (ScheduledItem) program;
                // The duration is used both as the displayed text and as the progress
                // bar maximum.
                String duration = TimeFormat.format(scheduled.getDuration());
                programDuration.setText(duration);
                durationTitle.setVisibility(View.VISIBLE);
                // On-air programs show elapsed progress and hide the start time, while other
                // programs hide the bar and show their start time. Progress and max must be in the
                // same unit for the bar to be right. Example: max 60 and progress 15 fill a
                // quarter of the bar.
                if (ScheduleUtils.isOnAir(scheduled)) {
                	progressBar.setMax(scheduled.getDuration());
                	progressBar.setProgress(ScheduleUtils.getMillisSinceStart(scheduled));
                	progressBar.setVisibility(View.VISIBLE);
                    programStartTime.setVisibility(View.INVISIBLE);
                    startTimeTitle.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    programStartTime.setText(TimeFormat.format(scheduled.getStartTime()));
                    programStartTime.setVisibility(View.VISIBLE);
                    startTimeTitle.setVisibility(View.VISIBLE);
                }
                // Loads the image only when the config flag is on, bypassing Picasso's memory
                // cache and falling back to default_background on error. The image's visibility is
                // left to RIGHT and LEFT.
                if (getResources().getBoolean(R.bool.cfg_show_program_image_in_epg)) {
                    String imageUrl = scheduled.getImageUrl(Item.ImageType.PREVIEW_WIDE);
                    Picasso.with(getActivity())
                    		.load(imageUrl)
                    		.skipMemoryCache()
                    		.error(R.drawable.default_background)
                    		.into(programImage);
                }
			}
        }
    }
    

    /**
     * Leaves the visibility of the bar, the start-time title and the image unchanged, and keeps
     * futurePrograms and currentProgram. The key listener calls showItemInfo right after, which
     * refills the badge and, for channels that are not playable, the panel.
     */
    public final void clearProgramInfo() {
        this.programTitle.setText("");
        this.programDescription.setText("");
        this.programDuration.setText("");
        this.durationTitle.setVisibility(View.INVISIBLE);
        this.progressBar.setMax(0);
        this.progressBar.setProgress(0);
        this.programStartTime.setText("");
        channelNumberBadge.setText("");
    }

    /**
     * Unregister the listeners registered in 'onStart()'.
     */
    @Override
    public final void onStop() {
        super.onStop();
        // Drops the pending hide, selection and progress tasks so none of them runs on a stopped
        // dialog.
        handler.removeCallbacksAndMessages(null);
        programLoader.onStarted();
        programLoader.removeListener(this);
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
    	super.onCancel(dialog);
        // A cancel by BACK or by a touch outside also drops pending tasks, so a queued selection
        // does not reach the host afterwards.
        handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Refreshes only the bar's values for the focused channel's current program and leaves its
     * visibility alone. Nothing re-posts it, so it runs once per post and does nothing when the
     * focused item is not a channel.
     */
    final class ProgramProgressTask implements Runnable {
    	@Override
    	public final void run() {
            Item item = channelList.getFocusedItem();
            if (item instanceof Channel) {
                Channel channel = (Channel) item;
                ScheduledItem program = ScheduleUtils.getCurrent(channel.getPrograms());
                // This check is false only when getCurrent returns null, and in that case the bar
                // is set to zero.
                if (program instanceof ScheduledItem) {
                	progressBar.setMax(program.getDuration());
                	progressBar.setProgress(ScheduleUtils.getMillisSinceStart(program));
                } else {
                	progressBar.setMax(0);
                	progressBar.setProgress(0);
                }
            }
    	}
    }

    /**
     * Reports the item focused at the moment it runs, not the one focused when CENTER was
     * released, and does so only when the activity implements MediaItemSelectionListener.
     */
    private final class SectionsFocusTask implements Runnable {
        @Override
        public final void run() {
            MediaItemSelectionListener mediaItemSelectionListener = null;
            if (getActivity() instanceof MediaItemSelectionListener) {
            	mediaItemSelectionListener = (MediaItemSelectionListener) getActivity();
                mediaItemSelectionListener.onItemSelected(channelList.getFocusedItem());
            }
        }
    }

    /**
     * Passes this fragment's tag to a FragmentHelper activity through onTagSelected, the same call
     * the action bar buttons make before their own action. Without such an activity it does
     * nothing.
     */
    final class HideTask implements Runnable {
    	@Override
    	public final void run() {
            Object activity = getActivity();
            if (activity instanceof FragmentHelper) {
            	((FragmentHelper) activity).onTagSelected(getTag());
            }
    	}
    }
    
}
