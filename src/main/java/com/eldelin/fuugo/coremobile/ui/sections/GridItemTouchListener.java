/*
 * Swaps a grid item's background to the pressed drawable during a touch and back to idle when the
 * touch ends or is cancelled. It also toggles whether the parent may intercept touch events.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.view.MotionEvent;
import android.view.View;

import com.eldelin.fuugo.coremobile.R;

/**
 * Shows the pressed background of a grid item while it is touched.
 */
final class GridItemTouchListener implements View.OnTouchListener {

    final View itemView;


    GridItemTouchListener(View itemView) {
        this.itemView = itemView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.itemView.setBackgroundResource(R.drawable.shape_media_item_idle);
            this.itemView.getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            this.itemView.setBackgroundResource(R.drawable.shape_media_item_pressed);
            this.itemView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
