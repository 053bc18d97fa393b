package com.eldelin.fuugo.coremobile.ui.sections;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

/**
 * @brief contracts functionality for instances hosting our sections (plural)
 */
public interface SectionView {
    
    /**
     * initially starts a section view by filling it up with it's data
     */
    public void start();

    /**
     * resets a section to prepare an upcoming change event
     */
    public void reset();

    /**
     * @return true if the section is visible
     */
    public boolean isActiveSection();
    
    /**
     * clean up references, e.g. dispose web views
     */
    public void destroy();
    
    /**
     * define generic eventing for media item selection
     */
    public interface MediaItemSelectionListener {
        
        /**
         * Called with the selected item. PageLayout passes the item on to its event listener
         * according to its item type, and no-op implementations drop it. A view that ignores
         * setMediaItemSelectionListener never calls this at all, so its selections produce no page
         * event.
         */
        public void onItemSelected(Item item);
        
    }

    
    /**
     * @return the assigned content model
     */
    public abstract Section getSection();

    /**
     * sets the active state for the act
     */
    public abstract void setActive(boolean active);
    
    /**
     * define generic eventing for media item focus receival
     */
    public interface MediaItemFocusListener {
        
        /**
         * invoked on focus changes
         * @param item the focused item
         */
        public void onItemFocused(Item item);
        
    }
    
    /**
     * init selection on a per-section base in order to provide context option
     * depending on the current section
     */
    public abstract void setMediaItemSelectionListener(
            MediaItemSelectionListener itemSelectionListener);

    /**
     * @param sectionLayout the sectionLayout to set
     */
    public abstract void setSection(com.eldelin.fuugo.model.sections.Section sectionLayout);

    
}
