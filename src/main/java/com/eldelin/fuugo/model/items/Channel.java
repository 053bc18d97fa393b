package com.eldelin.fuugo.model.items;

import java.util.Date;
import java.util.Vector;

/**
 * A live channel: a container of its scheduled programs, loaded on demand for the EPG window.
 */
public interface Channel extends ItemContainer {
	void setEpgStart(Date date);
	Date getEpgStart();
	void setEpgEnd(Date date);
	Date getEpgEnd();
	Vector<ScheduledItem> getPrograms(Date start, Date end);
	Vector<Item> getPrograms();
	boolean hasEpgFlag();
	String getEpgId();
	ScheduledItem getCurrentProgram();
	ScheduledItem getNextProgram();
	/** The end of the last program loaded, or null */
	Date getLatestEnd();
	void setAgeVerifyExpiry(Date date);

	default void setAgeVerifyExpiryDate(Date date) {
		setAgeVerifyExpiry(date);
	}

	default Date getStartTime() {
		return getEpgStart();
	}

	default int getIntMetadata(MetadataKey key, int fallback) {
		return findPosition(key, fallback);
	}

	/** True while the schedule still has to be loaded */
	default boolean needsData() {
		return isPlayable();
	}

	default boolean needsSchedule() {
		return isPlayable();
	}
}
