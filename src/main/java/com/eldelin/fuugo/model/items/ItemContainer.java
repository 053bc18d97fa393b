/*
 * An item that holds an ordered list of child items, which it can sort, and an expanded or
 * collapsed state.
 */
package com.eldelin.fuugo.model.items;

import java.util.Vector;

public interface ItemContainer extends Item {
    Vector<Item> getItems();
    Item getItem(int index);
    void addItem(Item item);
    String getTitle();
    void sort();
    boolean isEmpty();
    void setExpanded(boolean expand);
    boolean isCollapsed();
}
