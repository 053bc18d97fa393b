/*
 * Moves the EPG one time page back after KeyHandler's delay, when the fragment's canMoveLeft flag
 * is still set. It clears the flag, steps currentPage to the previous entry in pages, and slides
 * both pager and header out to the left. Only the pager animation has a listener attached, and it
 * receives the EPG view.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.SlideLeftAnimationListener;

final class MoveLeftRunnable implements Runnable {

    final KeyHandler keyHandler;

    MoveLeftRunnable(KeyHandler handler) {
        keyHandler = handler;
    }

    @Override
    public void run() {
        if (keyHandler.fragment.canMoveLeft) {
            keyHandler.fragment.canMoveLeft = false;

            // For example, with three pages and the current one at index 2, the page becomes index
            // 1. At index 0, or when currentPage is not in pages so indexOf gives -1, the page
            // stays unchanged.
            int curIndex = keyHandler.fragment.epgView.pages.indexOf(keyHandler.fragment.epgView.currentPage);
            if (curIndex > 0) {
                // currentPage is switched before the animations start, so the listener already
                // sees the new page when it runs.
                keyHandler.fragment.epgView.currentPage = keyHandler.fragment.epgView.pages.get(--curIndex);
                final Animation pagerAnimation =
                        AnimationUtils.loadAnimation(keyHandler.fragment.epgView.getContext(),
                                R.anim.transition_out_from_left);
                pagerAnimation.setAnimationListener(new SlideLeftAnimationListener(keyHandler.fragment.epgView));
                keyHandler.fragment.epgView.pager.startAnimation(pagerAnimation);

                final Animation headerAnimation =
                        AnimationUtils.loadAnimation(keyHandler.fragment.epgView.getContext(),
                                R.anim.transition_out_from_left);
                keyHandler.fragment.headerView.startAnimation(headerAnimation);
            }
            // The key counts as consumed whenever the flag was set, even at the first page where
            // nothing moves.
            keyHandler.fragment.keyConsumed = true;
        } else {
            keyHandler.fragment.keyConsumed = false;
        }
    }

}
