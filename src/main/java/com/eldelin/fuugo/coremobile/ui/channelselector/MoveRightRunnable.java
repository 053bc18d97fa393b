/*
 * Moves the EPG one time page forward after KeyHandler's delay, when the fragment's canMoveRight
 * flag is still set. It clears the flag, steps currentPage to the next entry in pages, and slides
 * both pager and header out to the right. Only the pager animation has a listener attached, and it
 * receives the EPG view.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.SlideRightAnimationListener;

final class MoveRightRunnable implements Runnable {

    final KeyHandler keyHandler;

    MoveRightRunnable(KeyHandler handler) {
        keyHandler = handler;
    }

    @Override
    public void run() {
        if (keyHandler.fragment.canMoveRight) {
            keyHandler.fragment.canMoveRight = false;

            // For example, with three pages and the current one at index 1, the page becomes index
            // 2. At index 2 the test 2 < 2 fails and nothing changes. If currentPage is not in
            // pages, -1 passes the test and the first page is chosen.
            int curIndex = keyHandler.fragment.epgView.pages.indexOf(keyHandler.fragment.epgView.currentPage);
            if (curIndex < keyHandler.fragment.epgView.pages.size() - 1) {
                keyHandler.fragment.epgView.currentPage = keyHandler.fragment.epgView.pages.get(++curIndex);
                final Animation pagerAnimation =
                        AnimationUtils.loadAnimation(keyHandler.fragment.epgView.getContext(),
                                R.anim.transition_out_from_right);
                pagerAnimation.setAnimationListener(new SlideRightAnimationListener(keyHandler.fragment.epgView));
                keyHandler.fragment.epgView.pager.startAnimation(pagerAnimation);

                final Animation headerAnimation =
                        AnimationUtils.loadAnimation(keyHandler.fragment.epgView.getContext(),
                                R.anim.transition_out_from_right);
                keyHandler.fragment.headerView.startAnimation(headerAnimation);
            }
            // The key counts as consumed whenever the flag was set, even at the last page where
            // nothing moves.
            keyHandler.fragment.keyConsumed = true;
        } else {
            keyHandler.fragment.keyConsumed = false;
        }
    }

}
