package com.eldelin.fuugo.coremobile.ui.player;

import android.view.animation.Animation;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;

/**
 * Provides a set of methods for layouts that contain a complete media section.
 */
@Deprecated
public interface MediaSectionView {

    /**
     * Makes the {@link MediaSectionView} visible to the user (i.e. enables interaction if
     * necessary)
     *
     * @param visible the visibility state to set
     */
    void setVisible(final boolean visible);


    /**
     * Sets the complete media section containing all {@link Item}s to show.
     */
    void setSection(Section section);


    /**
     * @return the currently selected {@link Item}
     */
    @Deprecated
    Item getSelectedMediaItem();


    /**
     * Runs the given animation on the section layout.
     */
    void playAnimation(final Animation animation);

    void updateItems();


    /**
     * Hides the section; showSection reverses it.
     */
    void hideSection();


    void showSection();


    /**
     * Clears the current focus within the section.
     */
    void resetFocus();


    /**
     * The listener is told about items selected in the section.
     */
    void setMediaItemSelectionListener(SectionView.MediaItemSelectionListener mediaItemSelectionListener);


    @Deprecated
    void setMediaItemFocusListener(SectionView.MediaItemFocusListener mediaItemFocusListener);


    @Deprecated
    void setCallbackDuringFling(boolean b);


    /**
     * Moves the focus to the given {@link Item}.
     *
     * @param item the {@link Item} to be focused
     */
    void setFocusToItem(Item item);
}
