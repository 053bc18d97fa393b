package com.eldelin.fuugo.model.items;

import java.util.Date;

/**
 * Item with availability and air state plus an expiry date.
 */
public interface TimedItem extends Item {
	boolean isAvailable();
	boolean isOnAir();
	boolean isArchived();
	boolean isHiddenFromUsers();
	boolean isNew();
    Date getExpiryDate();
	boolean isStarted();
}
