/*
 * Curtain that fills two text views from its inflated layout with the HTML-rendered title and
 * description of an item, taking the item either directly or from a Video. The views are looked up
 * once inflation finishes, so text set before then is ignored.
 */
package com.eldelin.fuugo.coremobile.ui.curtain;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

/**
 * Curtain with the title and description of the playing item (video_info_title,
 * video_info_description), above the share buttons of its layout.
 */
public class VideoInfoView extends LinearLayout implements Curtain {
    private TextView titleView;
    private TextView descriptionView;
    private CurtainEventListener eventListener;

    public VideoInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation; until then both fields are null and setMediaItem
        // does nothing.
        titleView = (TextView) findViewById(R.id.video_info_title);
        descriptionView = (TextView) findViewById(R.id.video_info_description);
    }

    @Override public final void onShow() {
        setVisibility(VISIBLE);
    }

    @Override public final void onHide() {
    }

    @Override public void setCurtainEventListener(CurtainEventListener curtainEventListener) {
        this.eventListener = curtainEventListener;
    }

    @Override public final void setVideo(Video video) {
        if (video != null) {
            // A video's item is passed to setMediaItem; a null video leaves the texts as they are.
            setMediaItem(video.getItem());
        }
    }

    /** Shows the item's title and description; a null item leaves the texts unchanged. */
    @Override public final void setMediaItem(Item item) {
        // Only titleView is checked, so the layout must contain both ids.
        if (item != null && titleView != null) {
            titleView.setText(Html.fromHtml(item.getMetadata(Item.MetadataKey.TITLE)));
            descriptionView.setText(Html.fromHtml(item.getMetadata(Item.MetadataKey.DESCRIPTION)));
        }
    }

    @Override public final void onDestroy() {
        eventListener = null;
    }
}
