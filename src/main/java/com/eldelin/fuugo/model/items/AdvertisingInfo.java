package com.eldelin.fuugo.model.items;

import java.io.Serializable;

/**
 * An item's advertising: its type and the ad to show, by id.
 */
public class AdvertisingInfo implements Serializable {

	private final int type;
	private final String advertising;

	public AdvertisingInfo(int type, String advertising) {
		this.type = type;
		this.advertising = advertising;
	}

	public int getType() {
		return type;
	}

	public String getAdvertising() {
		return advertising;
	}
}
