package com.eldelin.fuugo.coremobile.ui.items;

import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * One page of the vertical EPG: its channels (one grid column each), the number of days to show
 * and, once collected, the programmes laid out row by row.
 */
public final class EpgColumn {
    public final int index;
    public int columnCount;
    public final Vector<Channel> items = new Vector<Channel>();
    /** The collected grid, or null until EpgLoader has delivered it. */
    public Vector<Item> loadedItems = null;
    public int dayCount;

    public EpgColumn(int index) {
        this.index = index;
    }

    @Override
    public final String toString() {
        return "EpgColumn@index=" + index + ", channels=" + items.size() + ", days=" + dayCount;
    }
}
