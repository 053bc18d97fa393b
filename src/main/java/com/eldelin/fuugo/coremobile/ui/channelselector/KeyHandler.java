/*
 * Decides for each D-pad key whether the EPG in EpgDialogFragment2 should scroll or change page
 * itself instead of letting focus move inside the view. On a key-down it computes the matching
 * canMove flag on the fragment and consumes the event at once when a move is possible. Any other
 * event for a D-pad key, including the following key-up, reaches the switch. The switch cancels
 * everything pending on the fragment's handler and posts that direction's runnable 500 ms later.
 * The runnable acts only if the flag is still set, so a quick burst of presses ends in a single
 * move.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.ui.HorizontalEpgView;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduledItem;

import java.util.Iterator;

/**
 * Holds the fragment whose epgView, flags and handler it reads and writes. The move runnables
 * reach the fragment through this handler's field.
 */
final class KeyHandler implements DialogInterface.OnKeyListener {
    final EpgDialogFragment2 fragment;

    KeyHandler(EpgDialogFragment2 epgDialog) {
        fragment = epgDialog;
    }

    @Override
    public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down is possible when the focused item is not the last media item, it sits at or
                // past the last viewport slot, and there are at least viewportSize items. For
                // example, with viewportSize 5 and focus on the fifth visible row, indexOf gives
                // 4, which is at least 5 - 1, so the flag is set.
                fragment.canMoveDown =
                        fragment.epgView.focusedItem != fragment.epgView.mediaItems.lastElement()
                                && fragment.epgView.viewportItems
                                        .indexOf(fragment.epgView.focusedItem) >= fragment.epgView.viewportItems
                                        .size() - 1
                                && fragment.epgView.mediaItems.size() >= fragment.epgView.viewportSize;
                if (fragment.canMoveDown) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up is possible when the focused item is not the first media item and is the
                // first visible row. A focused item missing from the viewport gives indexOf -1,
                // which also passes the test.
                fragment.canMoveUp =
                        fragment.epgView.focusedItem != fragment.epgView.mediaItems.firstElement()
                                && fragment.epgView.viewportItems
                                        .indexOf(fragment.epgView.focusedItem) <= 0;
                if (fragment.canMoveUp) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // The menu key is consumed on key-down here. Its key-up then sets keyConsumed in
                // the switch, so neither event reaches the dialog.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                HorizontalEpgView epgView = fragment.epgView;
                boolean showNextPage;
                // No next page exists once the current page is the last one. A focused view in the
                // pager that is not a TextView also blocks paging.
                if (epgView.currentPage != epgView.pages.lastElement()) {
                    View focused = epgView.pager.findFocus();
                    if (focused instanceof TextView) {
                        TextView focusedText = (TextView) focused;
                        new StringBuilder("shouldShowNextPage() - ").append(focusedText.getText());
                        Object tag = focusedText.getTag();
                        new StringBuilder("... ").append(tag);
                        // A focused cell whose tag is not a program pages forward at once. A
                        // program cell pages forward only from the last cell of its channel row,
                        // found by the channel that lists the program.
                        if (!(tag instanceof ScheduledItem)) {
                            showNextPage = true;
                        } else {
                            ScheduledItem program = (ScheduledItem) tag;
                            // Find the row of the channel the focused program belongs to
                            View channelRow = null;
                            Iterator<Item> iterator = epgView.mediaItems.iterator();
                            while (iterator.hasNext()) {
                                Item item = iterator.next();
                                if (!(item instanceof Channel)) {
                                    continue;
                                }
                                Channel channel = (Channel) item;
                                if (channel.getPrograms().contains(program)) {
                                    channelRow = epgView.pager.findViewWithTag(channel);
                                    break;
                                }
                            }
                            // Page forward only when the last program of the row has focus
                            if (channelRow instanceof ViewGroup) {
                                ViewGroup row = (ViewGroup) channelRow;
                                // For example, in a row with four program cells the focused cell
                                // must be at child index 3 to page forward. If no row is tagged
                                // with the owning channel, paging is refused.
                                showNextPage = row.indexOfChild(focusedText) == row.getChildCount() - 1;
                            } else {
                                showNextPage = false;
                            }
                        }
                    } else {
                        showNextPage = false;
                    }
                } else {
                    showNextPage = false;
                }
                fragment.canMoveRight = showNextPage;
                if (fragment.canMoveRight) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // The decision for left is left to the EPG view itself.
                fragment.canMoveLeft = fragment.epgView.shouldShowPreviousPage();
                if (fragment.canMoveLeft) {
                    return true;
                }
            }
        }
        // Keys outside the switch cases return false, so the dialog goes on with its normal key
        // handling, such as back.
        fragment.keyConsumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Clearing all callbacks first cancels a runnable pending from any direction, so
                // only the most recent press is carried out.
                fragment.handler
                        .removeCallbacksAndMessages(null);
                fragment.handler
                        .postDelayed(new MoveUpRunnable(this), 500);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                fragment.handler
                        .removeCallbacksAndMessages(null);
                fragment.handler
                        .postDelayed(new MoveDownRunnable(this), 500);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                fragment.handler
                        .removeCallbacksAndMessages(null);
                fragment.handler
                        .postDelayed(new MoveRightRunnable(this), 500);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                fragment.handler
                        .removeCallbacksAndMessages(null);
                fragment.handler
                        .postDelayed(new MoveLeftRunnable(this), 500);
                break;

            case KeyEvent.KEYCODE_MENU:
                fragment.keyConsumed = true;
                break;

            default:

                break;
        }
        return fragment.keyConsumed;
    }
}
