/*
 * Swaps a grid item's background between the focused and idle drawables as the item gains or loses
 * focus.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.view.View;

import com.eldelin.fuugo.coremobile.R;

/**
 * Shows the focused background of a grid item while it has focus.
 */
final class GridItemFocusListener implements View.OnFocusChangeListener {

    /**
     * This is the view whose background changes; onFocusChange ignores its own view argument and
     * always targets this one.
     */
    final View itemView;

    GridItemFocusListener(View itemView) {
        this.itemView = itemView;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if(hasFocus) {
            this.itemView.setBackgroundResource(R.drawable.shape_media_item_focused);
        } else {
            this.itemView.setBackgroundResource(R.drawable.shape_media_item_idle);
        }
    }
}
