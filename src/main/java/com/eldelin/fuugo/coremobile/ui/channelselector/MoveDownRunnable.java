/*
 * Runs the downward scroll that KeyHandler scheduled, one viewport of channels further down the
 * media item list. It acts only while the fragment's canMoveDown flag is set and clears it first.
 * It also checks the EPG view's loading flag and sets it before starting, so it starts no scroll
 * while one is still marked as loading. The computed item range goes to the channel column's
 * animation listener, and the pager runs the same exit animation with a header listener.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.HorizontalEpgView;
import com.eldelin.fuugo.coremobile.ui.ScrollDownAnimationListener;
import com.eldelin.fuugo.coremobile.ui.ScrollDownHeaderListener;

final class MoveDownRunnable implements Runnable {

    final KeyHandler keyHandler;

    MoveDownRunnable(KeyHandler handler) {
        keyHandler = handler;
    }

    @Override
    public void run() {
        if (keyHandler.fragment.canMoveDown) {
            keyHandler.fragment.canMoveDown = false;

            HorizontalEpgView epgView = keyHandler.fragment.epgView;

            // With nothing in the viewport there is no reference row, so no scroll starts, but the
            // key still counts as consumed.
            if (!epgView.loading && epgView.viewportItems.size() > 0) {
                epgView.loading = true;
                // The next window begins one viewport after the first visible item and is cut at
                // the end of the list. For example, first visible index 10 and viewportSize 5 give
                // start 15 and end 20, and with 17 items end becomes 17.
                int start =
                        epgView.mediaItems.indexOf(epgView.viewportItems.firstElement())
                                + epgView.viewportSize;
                int end = start + epgView.viewportSize;
                end = end < epgView.mediaItems.size() ? end : epgView.mediaItems.size();

                final Animation channelsAnimation =
                        AnimationUtils.loadAnimation(epgView.getContext(),
                                R.anim.transition_out_from_bottom);
                channelsAnimation.setAnimationListener(new ScrollDownAnimationListener(epgView, start,
                        end));

                epgView.channels.startAnimation(channelsAnimation);

                final Animation pagerAnimation =
                        AnimationUtils.loadAnimation(epgView.getContext(),
                                R.anim.transition_out_from_bottom);
                pagerAnimation.setAnimationListener(new ScrollDownHeaderListener(epgView));
                epgView.pager.startAnimation(pagerAnimation);
            }

            // Set whenever the flag was set, even when loading or an empty viewport prevented the
            // scroll.
            keyHandler.fragment.keyConsumed = true;
        }
    }

}
