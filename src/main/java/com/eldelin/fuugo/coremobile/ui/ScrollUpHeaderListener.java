/*
 * When the header scroll animation ends, clears the view's loading flag, rebuilds rows, programs
 * and slot labels for the current page, and puts focus on the first program view of the bottom
 * row.
 */
package com.eldelin.fuugo.coremobile.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public final class ScrollUpHeaderListener implements Animation.AnimationListener {
    private final HorizontalEpgView view;

    public ScrollUpHeaderListener(HorizontalEpgView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.loading = false;
        view.createRows();
        view.fillPrograms(view.currentPage);
        view.updateTimeSlotIndicator(view.currentPage);
        // getChildCount() - 1 is the bottom row; with no rows the index is -1, getChildAt returns
        // null, and nothing gets focus.
        View viewport = view.pager.getChildAt(view.pager.getChildCount() - 1);
        if (viewport instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) viewport;
            row.getChildAt(0).requestFocus();
        }
    }
}
