package com.eldelin.fuugo.coremobile.ui.curtain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

/**
 * The Twitter curtain. The app holds no Twitter session, so showing it asks the listener for an
 * authorization, and the view says what is about to be shown.
 */
public class TwitterView extends LinearLayout implements Curtain {
    private final TextView statusView;
    private CurtainBuilder.TwitterParam twitterParam;
    private CurtainEventListener eventListener;
    private Item item;

    public TwitterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        statusView = new TextView(context);
        addView(statusView);
    }

    public void setTwitterBuilderParam(CurtainBuilder.TwitterParam twitterParam) {
        this.twitterParam = twitterParam;
    }

    @Override public final void onShow() {
        if (twitterParam != null && eventListener != null) {
            eventListener.onAuthorizationRequired();
        }
    }

    @Override public final void onHide() {
    }

    @Override public void setCurtainEventListener(CurtainEventListener curtainEventListener) {
        this.eventListener = curtainEventListener;
    }

    /** Names the item whose tweets would be shown. */
    @Override public final void setMediaItem(Item item) {
        this.item = item;
        if (item != null) {
            statusView.setText("#" + item.getMetadata(Item.MetadataKey.TITLE));
        }
    }

    @Override public final void setVideo(Video video) {
    }

    @Override public final void onDestroy() {
        eventListener = null;
        item = null;
    }
}
