package com.eldelin.fuugo.coremobile.ui.host;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

/**
 * An activity that opens a channel selector or EPG dialog: it gives the channels' section, the
 * address prefix, the playing item and the item to focus, and hears when the dialog has its data.
 */
public interface ChannelSelectorHost {
    Section getSection();

    String getAddress();

    Item getCurrentItem();

    Item getFocusItem();

    void notifyDataLoaded();
}
