package com.eldelin.fuugo.coremobile.ui.player;

import android.view.View;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.player.model.Quality;

/**
 * Holds the listener that gets notified about {@link Quality} changes and updates the quality buttons.
 */
@Deprecated
public final class QualityToggle {

    // toggle's surrounding entities
    final QualityListener listener;


    /**
     * Creates a new instance of {@link QualityToggle} with the listener that gets called once the {@link Quality} changes.
     */
    public QualityToggle(final QualityListener listener) {
        // Both quality click listeners call this listener after the new quality has been applied.
        this.listener = listener;
    }


    /**
     * Updates the background of the buttons according to the chosen {@link Quality}.
     *
     * @param lowButton  the button to be used for low {@link Quality} playback selection
     * @param highButton the button to be used for high {@link Quality} playback selection
     * @param quality    the chosen {@link Quality} to set
     */
    public static void applyQualityBackground(final View lowButton, final View highButton, final Quality quality) {
        // Any other quality, null included, leaves both backgrounds unchanged. The chosen button
        // gets the pressed shape, the other the normal selector.
        if (quality == Quality.LOW) {
            lowButton.setBackgroundResource(R.drawable.shape_button_iconized_pressed);
            highButton.setBackgroundResource(R.drawable.selector_button_iconized);
        } else if (quality == Quality.HIGH) {
            lowButton.setBackgroundResource(R.drawable.selector_button_iconized);
            highButton.setBackgroundResource(R.drawable.shape_button_iconized_pressed);
        }
    }


    /**
     * Wires the two quality buttons: the low button continues with the low-quality item, the high
     * button with the high-quality one.
     */
    public final void setToggleListeners(final View lowButton, final View highButton, final Item highItem, final Item lowItem) {
        lowButton.setOnClickListener(new LowQualityClickListener(this, lowButton, highButton, lowItem));
        highButton.setOnClickListener(new HighQualityClickListener(this, lowButton, highButton, highItem));
    }


    /**
     * Provides a generic callback for quality changes.
     */
    public interface QualityListener {

        /**
         * What to do once a {@link Quality} has been chosen.
         *
         * @param item the {@link Item} whose playback is going to continue
         */
        void onQualityChosen(Item item);
    }
}
