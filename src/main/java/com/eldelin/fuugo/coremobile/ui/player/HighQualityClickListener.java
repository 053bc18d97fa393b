package com.eldelin.fuugo.coremobile.ui.player;

import android.view.View;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.video.VideoFactory;
import com.eldelin.fuugo.player.model.Quality;

/**
 * Sets the active player playback {@link Quality} to {@link Quality#HIGH} and notifies the
 * listener of the {@link QualityToggle} about the given {@link Item}.
 */
final class HighQualityClickListener implements View.OnClickListener {

    /**
     * Used only to reach its listener.
     */
    final QualityToggle toggle;

    // listener's surrounding entities
    final View lowButton;
    final View highButton;
    final Item item;


    /**
     * Creates a new instance of {@link HighQualityClickListener} with the reference to the {@link QualityToggle} and the two {@link View}s belonging to
     * the rendition buttons as well as the current {@link Item} being played back.
     */
    HighQualityClickListener(final QualityToggle toggle, final View lowButton, final View highButton, final Item item) {
        super();
        this.toggle = toggle;
        this.lowButton = lowButton;
        this.highButton = highButton;
        this.item = item;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void onClick(final View view) {
        // Order matters: the buttons update first, then the global quality, so the listener
        // already sees HIGH when it continues the item. The clicked view itself is not read.
        QualityToggle.applyQualityBackground(lowButton, highButton, Quality.HIGH);
        VideoFactory.setQuality(Quality.HIGH);
        toggle.listener.onQualityChosen(item);
    }
}
