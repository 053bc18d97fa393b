/*
 * Implements Item as a bare date header: getMetadata and isInContainer agree that TITLE is the
 * only key with a value. Every other accessor answers with an empty string, an empty Vector,
 * false, null, the caller's fallback or the fixed id -1. getDrmType and isPlayable both report it
 * as not playable, and getItemType classes it as INFO.
 */
package com.eldelin.fuugo.coremobile.ui.items;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ParentalRating;
import com.eldelin.fuugo.model.items.ParentalRatingSystem;
import com.eldelin.fuugo.video.SourceType;

import java.util.Vector;

/**
 * A day header in a program list: its title is the formatted date; it has no content and is not
 * playable.
 */
public final class DateHeaderItem implements Item {
    private final String formattedDate;

    public DateHeaderItem(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    @Override
    public final String toString() {
        return "DateHeaderItem@" + formattedDate;
    }

    @Override
    public final int getId() {
        // Every header shares the id -1, so code that matches items by getId, such as
        // ChannelBrowsingView.setFocusToItem, cannot tell two headers apart.
        return -1;
    }

    @Override
    public final String getMetadata(Item.MetadataKey metadataKey) {
        // Any key other than TITLE, null included, gives the empty string rather than null.
        return metadataKey == Item.MetadataKey.TITLE ? formattedDate : "";
    }

    @Override
    public final boolean isInContainer(Item.MetadataKey metadataKey) {
        return metadataKey == Item.MetadataKey.TITLE;
    }

    @Override
    public final int findPosition(Item.MetadataKey metadataKey, int fallback) {
        // No key holds a position, so the fallback comes back unchanged; for example,
        // findPosition(ADVERTISEMENT_TYPE, 0) gives 0.
        return fallback;
    }

    @Override
    public final String getImageUrl(Item.ImageType imageType) {
        return "";
    }

    @Override
    public final boolean hasImage(Item.ImageType imageType) {
        return false;
    }

    @Override
    public final String getLegacyUrl() {
        return "";
    }

    @Override
    public final String getUrl() {
        return "";
    }

    @Override
    public final SourceType getDrmType() {
        return SourceType.NOT_PLAYABLE;
    }

    @Override
    public final ParentalRatingSystem getParentalRatingSystem() {
        // The two rating accessors return null rather than an empty value, so callers must check
        // before using them.
        return null;
    }

    @Override
    public final ParentalRating getParentalRating() {
        return null;
    }

    @Override
    public final Item.ItemType getItemType() {
        return Item.ItemType.INFO;
    }

    @Override
    public final Vector<Item> getRelatedItems(Item.ItemType itemType) {
        return new Vector<Item>();
    }

    @Override
    public final boolean isPlayable() {
        return false;
    }

    @Override
    public final boolean isExpandable() {
        return false;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }

    @Override
    public final boolean isProtected() {
        return false;
    }
}
