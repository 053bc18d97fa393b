/*
 * Runs the upward scroll that KeyHandler scheduled, one viewport of channels further up the media
 * item list. It acts only while the fragment's canMoveUp flag is set and clears it first. It also
 * checks the EPG view's loading flag and sets it before starting, so it starts no scroll while one
 * is still marked as loading. The channel column's animation listener receives the computed range,
 * and the pager gets the same top exit animation with a header listener.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.HorizontalEpgView;
import com.eldelin.fuugo.coremobile.ui.ScrollUpAnimationListener;
import com.eldelin.fuugo.coremobile.ui.ScrollUpHeaderListener;

final class MoveUpRunnable implements Runnable {

    final KeyHandler keyHandler;

    MoveUpRunnable(KeyHandler handler) {
        keyHandler = handler;
    }

    @Override
    public void run() {
        if (keyHandler.fragment.canMoveUp) {
            keyHandler.fragment.canMoveUp = false;

            HorizontalEpgView epgView = keyHandler.fragment.epgView;

            // An empty viewport gives no reference row, so no scroll starts, but the key still
            // counts as consumed.
            if (!epgView.loading && epgView.viewportItems.size() > 0) {
                epgView.loading = true;
                // The previous window begins one viewport before the first visible item and is
                // held at zero. For example, with viewportSize 5, first visible index 10 gives 5
                // to 10, and index 3 gives -2, held at 0, so 0 to 5.
                int start = epgView.mediaItems.indexOf(epgView.viewportItems
                        .firstElement())
                        - epgView.viewportSize;
                start = start >= 0 ? start : 0;
                int end = start + epgView.viewportSize;

                final Animation channelsAnimation =
                        AnimationUtils.loadAnimation(epgView.getContext(),
                                R.anim.transition_out_from_top);
                channelsAnimation.setAnimationListener(new ScrollUpAnimationListener(epgView,
                        start, end));

                epgView.channels.startAnimation(channelsAnimation);

                final Animation pagerAnimation =
                        AnimationUtils.loadAnimation(epgView.getContext(),
                                R.anim.transition_out_from_top);
                pagerAnimation.setAnimationListener(new ScrollUpHeaderListener(epgView));
                epgView.pager.startAnimation(pagerAnimation);
            }
            keyHandler.fragment.keyConsumed = true;
        }
    }

}
