/*
 * Fills a curtain slot with a debug panel, marked deprecated: a fullscreen, non-overlay view whose
 * scroll container and text view are bound after inflation, while its lifecycle and media
 * callbacks do nothing.
 */
package com.eldelin.fuugo.coremobile.ui.curtain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

@Deprecated
public class DebugView extends LinearLayout implements Curtain {

    private StringBuffer buffer = new StringBuffer();
    private TextView debugText;
    private ScrollView scrollContainer;

    public DebugView(Context context, AttributeSet attr) {
        // Only the attribute constructor exists, so the view can only be built with an
        // AttributeSet, as layout inflation does.
        super(context, attr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        scrollContainer = (ScrollView) findViewById(R.id.debug_container);
        debugText = (TextView) findViewById(R.id.debug_text);
    }

    @Override public View getView() {
        return this;
    }

    @Override public final void onSelected() {
    }

    @Override public final void onShow() {
    }

    @Override public final void onHide() {
    }

    @Override public void setCurtainEventListener(CurtainEventListener curtainEventListener) {
    }

    /**
     * Fullscreen and not an overlay, the same answers MiniEpgView gives.
     */
    @Override public final boolean isFullscreen() {
        return true;
    }

    @Override public final boolean isOverlay() {
        return false;
    }

    @Override public final void setMediaItem(Item program) {
    }

    @Override public final void setVideo(Video mediaInfo) {
    }

    @Override public final void onDestroy() {
    }
}
