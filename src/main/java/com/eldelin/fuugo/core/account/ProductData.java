/*
 * Holds one shop product for passing between Android components, either as a Parcel or by Java
 * serialization. The constructor fixes the core fields, while the two URLs stay mutable and
 * default to empty. writeToParcel and CREATOR must write and read the fields in the same order.
 */
package com.eldelin.fuugo.core.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A product of the shop as the CSM sees it: the store SKU, price, expiry (ms) and whether the user
 * holds it.
 */
public final class ProductData implements Parcelable, Serializable {
	public final String sku, price, currency, type;
	public final long expiryTime;
	public final boolean active;
	/**
	 * Not part of the constructor, so CREATOR sets it after building the object.
	 */
	public String detailsUrl = "";
	public String imageUrl = "";

	public ProductData(String sku, String price, String currency, long expiryTime, boolean active, String type) {
		this.sku = sku;
		this.price = price;
		this.currency = currency;
		this.expiryTime = expiryTime;
		this.active = active;
		this.type = type;
	}

	public boolean isPurchased() {
		return active;
	}

	@Override
	public String toString() {
		return "ProductData@sku=" + sku + ", type=" + type + ", active=" + active;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(sku);
		out.writeString(price);
		out.writeString(currency);
		out.writeLong(expiryTime);
		// A Parcel has no boolean writer here, so active travels as 1 or 0, and any nonzero value
		// reads back as true.
		out.writeInt(active ? 1 : 0);
		out.writeString(type);
		out.writeString(detailsUrl);
		out.writeString(imageUrl);
	}

	public static final Parcelable.Creator<ProductData> CREATOR = new Parcelable.Creator<ProductData>() {
		@Override
		public ProductData createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so these reads follow the write order
			// sku, price, currency, expiryTime, active, type. A new field must go in the same
			// position on both sides.
			ProductData data = new ProductData(in.readString(), in.readString(), in.readString(), in.readLong(), in.readInt() != 0, in.readString());
			data.detailsUrl = in.readString();
			data.imageUrl = in.readString();
			return data;
		}

		@Override
		public ProductData[] newArray(int size) {
			return new ProductData[size];
		}
	};
}
