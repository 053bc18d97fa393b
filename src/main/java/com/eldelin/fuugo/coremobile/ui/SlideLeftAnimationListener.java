/*
 * Redraws the grid once a page slide animation ends, rebuilding rows, programs and slot labels for
 * the view's currentPage, which must already hold the new page. The now marker is shown and
 * repositioned only when that page is the one holding the current time. Focus then returns to the
 * first program view of the focused item's row, if that row is on screen.
 */
package com.eldelin.fuugo.coremobile.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.eldelin.fuugo.coremobile.BuildConfig;

public final class SlideLeftAnimationListener implements Animation.AnimationListener {
    private final HorizontalEpgView view;

    public SlideLeftAnimationListener(HorizontalEpgView view) {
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
        view.createRows();
        view.fillPrograms(view.currentPage);
        view.updateTimeSlotIndicator(view.currentPage);

        HorizontalEpgView.Page targetPage = view.findPageForNow();
        // Pages are compared by identity, which works because findPageForNow returns an element of
        // the same pages list.
        if (view.currentPage != targetPage) {
            view.timeIndicator.setVisibility(View.GONE);
        } else {
            view.timeIndicator.setVisibility(View.VISIBLE);
            view.positionTimeIndicator();
        }

        if (view.focusedItem != null) {
            View focused = view.pager.findViewWithTag(view.focusedItem);
            if (focused instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) focused;
                if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "restoreFocus() - " + view.focusedItem);
                // The first program view gets focus, whichever program held focus before the
                // slide.
                row.getChildAt(0).requestFocus();
            }
        }
    }
}
