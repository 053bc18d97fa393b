/*
 * A content item with start and end times and a duration.
 */
package com.eldelin.fuugo.model.items;

import java.util.Date;

public interface ScheduledItem extends Item {
	Date getStartTime();
	Date getEndTime();
	int getDuration();
	@Deprecated boolean isDisabled();
}
