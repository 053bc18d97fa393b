/*
 * Stands in for a program as a ScheduledItem with neutral values: not playable, disabled, not
 * expandable, protected or locked, id -1, empty strings, null times and rating data, a fixed
 * PROGRAM type and a NOT_PLAYABLE source type.
 */
package com.eldelin.fuugo.coremobile.ui.items;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ParentalRating;
import com.eldelin.fuugo.model.items.ParentalRatingSystem;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.video.SourceType;

import java.util.Date;
import java.util.Vector;

/**
 * Empty program item used as a placeholder.
 */
public final class PlaceholderProgramItem implements ScheduledItem {
    @Override
    public final String toString() {
        // Fixed text, so all instances print the same.
        return "PlaceHolderProgramItem@placeholder";
    }

    @Override
    public final boolean isPlayable() {
        return false;
    }

    @Override
    public final int getId() {
        // Always -1, whatever the instance.
        return -1;
    }

    @Override
    public final String getLegacyUrl() {
        return "";
    }

    @Override
    public final boolean hasImage(Item.ImageType imageType) {
        return false;
    }

    @Override
    public final String getImageUrl(Item.ImageType imageType) {
        return "";
    }

    @Override
    public final Date getStartTime() {
        // Start and end are null and the duration is 0, so the item carries no time slot.
        return null;
    }

    @Override
    public final Date getEndTime() {
        return null;
    }

    @Override
    public final int getDuration() {
        return 0;
    }

    @Override
    public final boolean isDisabled() {
        // Reported as disabled and not playable, matching the NOT_PLAYABLE source type returned by
        // getDrmType.
        return true;
    }

    @Override
    public final boolean isExpandable() {
        return false;
    }

    @Override
    public final String getUrl() {
        return "";
    }

    @Override
    public final boolean isInContainer(Item.MetadataKey metadataKey) {
        return false;
    }

    @Override
    public final String getMetadata(Item.MetadataKey metadataKey) {
        return "";
    }

    @Override
    public final int findPosition(Item.MetadataKey metadataKey, int defaultValue) {
        // Echoes the caller's default, so lookups fall back to it.
        return defaultValue;
    }

    @Override
    public final Item.ItemType getItemType() {
        return Item.ItemType.PROGRAM;
    }

    @Override
    public final boolean isProtected() {
        return false;
    }

    @Override
    public final Vector<Item> getRelatedItems(Item.ItemType itemType) {
        // A new empty vector on each call, so callers may add to it without touching other
        // results.
        return new Vector<>();
    }

    @Override
    public final SourceType getDrmType() {
        return SourceType.NOT_PLAYABLE;
    }

    @Override
    public final ParentalRatingSystem getParentalRatingSystem() {
        // Both rating getters return null rather than a default system or rating.
        return null;
    }

    @Override
    public final ParentalRating getParentalRating() {
        return null;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }
}
