/*
 * When a channel scroll animation ends, makes items start (inclusive) to end (exclusive) of the
 * view's mediaItems the visible slice, writes number and title into the matching header views, and
 * hides any header views left over. Only the headers change here; the pager rows are not rebuilt.
 */
package com.eldelin.fuugo.coremobile.ui;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.MetadataKey;

public final class ScrollUpAnimationListener implements Animation.AnimationListener {
    final HorizontalEpgView view;
    final int start, end;

    public ScrollUpAnimationListener(HorizontalEpgView horizontalEpgView, int start, int end) {
        this.view = horizontalEpgView;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.viewportItems.removeAllElements();
        // subList needs 0 <= start <= end <= mediaItems.size(), otherwise it throws
        // IndexOutOfBoundsException.
        view.viewportItems.addAll(view.mediaItems.subList(start, end));
        for (Item item : view.viewportItems) {
            View programNumberAndTitle = view.channels.getChildAt(view.viewportItems.indexOf(item));
            programNumberAndTitle.setVisibility(View.VISIBLE);
            if (programNumberAndTitle instanceof TextView) {
                // Inside this block view names the header TextView and shadows the field; after
                // the loop view refers to the grid again.
                TextView view = (TextView) programNumberAndTitle;
                // Labels are the number, one space and the title, without the four-character
                // padding the first layout uses.
                view.setText(item.getMetadata(MetadataKey.LOGICAL_NUMBER) + " "
                        + item.getMetadata(MetadataKey.TITLE));
            }
        }
        // With fewer items than rows, for example 5 items and 8 rows, header views 5 to 7 are
        // hidden.
        if (view.viewportItems.size() < view.viewportSize) {
            for (int i = 0; i < view.channels.getChildCount(); i++) {
                if (i >= view.viewportItems.size()) {
                    view.channels.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
    }
}
