/*
 * Shows a full-screen translucent dialog that hosts a ChannelSelector view and wires it to the
 * host activity. The view comes from a layout in onCreateView, which must run before onStart and
 * onStop because both read that view. The activity must implement FragmentHelper and
 * DialogInterface.OnDismissListener. It may also supply the address, section, focus item and
 * selection listener. Digit keys build a channel number in a badge child fragment. Each start
 * refreshes the channel grid and each stop releases it.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.host.ChannelSelectorHost;
import com.eldelin.fuugo.coremobile.ui.host.FragmentHelper;
import com.eldelin.fuugo.coremobile.ui.player.tv.ChannelBrowsingView;
import com.eldelin.fuugo.coremobile.ui.player.tv.ChannelJumpingBadgeFragment;
import com.eldelin.fuugo.coremobile.ui.player.tv.ChannelSelector;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

@Deprecated
public final class ChannelSelectorDialogFragment extends DialogFragment {
    /**
     * Set in onCreateView and null until then.
     */
    private ChannelSelector channelSelector;

    /**
     * Digit keys: the key-down event is consumed, the badge is updated on the following event.
     */
    class DigitKeyListener implements DialogInterface.OnKeyListener {
        DigitKeyListener() {
        }

        @Override
        public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            // Stays true and is returned only for the key-down of a digit.
            boolean consumed = true;
            // Key-down of a digit falls through and is consumed. Every other event, including key-up
            // of a digit, goes to the switch, so a single press adds exactly one digit.
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_0 && keyCode != KeyEvent.KEYCODE_1 && keyCode != KeyEvent.KEYCODE_2 && keyCode != KeyEvent.KEYCODE_3 && keyCode != KeyEvent.KEYCODE_4 && keyCode != KeyEvent.KEYCODE_5 && keyCode != KeyEvent.KEYCODE_6 && keyCode != KeyEvent.KEYCODE_7 && keyCode != KeyEvent.KEYCODE_8 && keyCode != KeyEvent.KEYCODE_9) {
                // For example, pressing 4 returns true on key-down, then on key-up reaches the
                // KEYCODE_4 case and adds 4 to the badge. A non-digit key such as back matches no
                // case, so false lets the dialog do its default handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_0:
                        updateChannelJumpingBadge(0);
                        return true;
                    case KeyEvent.KEYCODE_1:
                        updateChannelJumpingBadge(1);
                        return true;
                    case KeyEvent.KEYCODE_2:
                        updateChannelJumpingBadge(2);
                        return true;
                    case KeyEvent.KEYCODE_3:
                        updateChannelJumpingBadge(3);
                        return true;
                    case KeyEvent.KEYCODE_4:
                        updateChannelJumpingBadge(4);
                        return true;
                    case KeyEvent.KEYCODE_5:
                        updateChannelJumpingBadge(5);
                        return true;
                    case KeyEvent.KEYCODE_6:
                        updateChannelJumpingBadge(6);
                        return true;
                    case KeyEvent.KEYCODE_7:
                        updateChannelJumpingBadge(7);
                        return true;
                    case KeyEvent.KEYCODE_8:
                        updateChannelJumpingBadge(8);
                        return true;
                    case KeyEvent.KEYCODE_9:
                        updateChannelJumpingBadge(9);
                        return true;
                }
                return false;
            }
            return consumed;
        }
    }

    /**
     * Looks up the badge by tag in the child fragment manager. If it is absent, a new badge is
     * added holding the first digit; otherwise the digit is appended. For example, pressing 1 then
     * 2 creates a badge with 1 and then appends 2.
     */
    private void updateChannelJumpingBadge(int digit) {
        Fragment channelJumpingBadgeFragment = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
        new StringBuilder("updateChannelJumpingBadge() - ").append(channelJumpingBadgeFragment);
        // instanceof is also false when the lookup returns null, so a missing badge takes the
        // create path.
        boolean shouldCreate = !(channelJumpingBadgeFragment instanceof ChannelJumpingBadgeFragment);
        if (shouldCreate) {
            ChannelJumpingBadgeFragment newFragment = ChannelJumpingBadgeFragment.newInstance(digit);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // The fade animations are set for enter, exit, pop-enter and pop-exit alike.
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            // The same tag is used here as in the lookup above, so later digits find this fragment
            // instead of creating another.
            ft.add(R.id.channel_selector_root, newFragment, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
            ft.show(newFragment);
            ft.commit();
            return;
        }
        ((ChannelJumpingBadgeFragment) channelJumpingBadgeFragment).appendDigit(digit);
    }

    private FragmentHelper helper = null;

    /**
     * Takes no arguments and sets no bundle, so all setup comes from the host activity.
     */
    public static ChannelSelectorDialogFragment newInstance() {
        return new ChannelSelectorDialogFragment();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The new exception names the activity, so a host that forgets the interface fails at
        // attach time with a readable message.
        try {
            this.helper = (FragmentHelper) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentHelper");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL; the theme makes the window full-screen,
        // translucent and without a title bar.
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT: the width wraps the content and the height
        // fills the screen.
        getDialog().getWindow().setLayout(-2, -1);
        getDialog().setCanceledOnTouchOutside(true);
        // The cast throws ClassCastException if the activity does not implement OnDismissListener.
        final DialogInterface.OnDismissListener host = (DialogInterface.OnDismissListener) getActivity();
        // The dialog's dismiss listener is replaced on every resume, so the fragment's own
        // handling must be forwarded explicitly.
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // the fragment's own handling removes it, so the host can open it again
                ChannelSelectorDialogFragment.this.onDismiss(dialog);
                host.onDismiss(dialog);
            }
        });
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_channel_selector, container, false);
        this.channelSelector = (ChannelSelector) rootView.findViewById(R.id.channel_selector);
        // Both host interfaces are optional. Without them the selector keeps its defaults for
        // address, section and selection listener.
        if (getActivity() instanceof ChannelSelectorHost) {
            ChannelSelectorHost host = (ChannelSelectorHost) getActivity();
            this.channelSelector.setAddress(host.getAddress());
            this.channelSelector.setSection(host.getSection());
        }
        if (getActivity() instanceof SectionView.MediaItemSelectionListener) {
            SectionView.MediaItemSelectionListener l = (SectionView.MediaItemSelectionListener) getActivity();
            this.channelSelector.setMediaItemSelectionListener(l);
        }
        // getDialog() already exists here, since DialogFragment creates the dialog before it
        // inflates the view.
        getDialog().setOnKeyListener(new DigitKeyListener());
        // Gravity 51 is TOP (48) combined with LEFT (3), which pins the window to the top-left
        // corner.
        getDialog().getWindow().setGravity(51);
        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // With a genre selected, the grid rows are rebuilt from that genre's items. This happens
        // only once the browsing view has a page adapter; otherwise the grid is left as it is.
        // Without a genre, the whole browsing view refreshes.
        if (this.channelSelector.selectedGenre != null) {
            ChannelBrowsingView channelBrowsingView = this.channelSelector.channelBrowsingView;
            Vector<Item> items = this.channelSelector.selectedGenre.items;
            new StringBuilder("start() - ").append(channelBrowsingView).append(", ").append(items);
            if (channelBrowsingView.pageAdapter != null) {
                channelBrowsingView.grid.setRows(channelBrowsingView.buildRows(items));
                channelBrowsingView.grid.refresh();
            }
        } else {
            this.channelSelector.channelBrowsingView.refresh();
        }
        // Focus is restored after the refresh, so it lands on an item in the current rows.
        if (getActivity() instanceof ChannelSelectorHost) {
            ChannelSelectorHost host = (ChannelSelectorHost) getActivity();
            this.channelSelector.setFocusToItem(host.getFocusItem());
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Matches the refresh in onStart, so every stop releases what the next start rebuilds.
        this.channelSelector.channelBrowsingView.release();
    }
}
