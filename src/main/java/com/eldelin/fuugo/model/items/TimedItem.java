/*
 * An item with availability, access, purchase and recording-readiness flags and an expiry date.
 */
package com.eldelin.fuugo.model.items;

import java.util.Date;

public interface TimedItem extends Item {
	boolean isAvailable();
	boolean isAccessible();
	boolean isPurchaseRequired();
	boolean isPurchasableInFuture();
	boolean isPurchasable();
    Date getExpiryDate();
	boolean isRecordingReady();
}
