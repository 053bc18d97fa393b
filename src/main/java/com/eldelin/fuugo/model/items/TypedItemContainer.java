/*
 * A container that also reports an ItemType for the container itself.
 */
package com.eldelin.fuugo.model.items;

public interface TypedItemContainer extends ItemContainer {
    ItemType getContainerType();
}
