/*
 * Holds an error for the user as title, message, details and an int code. The shorter constructors
 * all funnel into the (title, message, details, code) one, filling missing text with "" and a
 * missing code with 0. problem, reason, detail and source are filled from the same four values, so
 * either set of names reads alike. Only the four main fields cross a Parcel, and CREATOR rebuilds
 * the others through the same constructor.
 */
package com.eldelin.fuugo.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error to show the user: a title, a message, optional details and a numeric code. It travels
 * in intents as a Parcelable.
 */
public class Error implements Parcelable {

	public final String title;
	public final String message;
	public final String details;
	public final int code;
	/** The same values under the names the home-screen error keys go by */
	public final String problem;
	public final String reason;
	public final String detail;
	public final int source;

	/**
	 * Title and details default to "", so new Error("No network", 5) has an empty title and code
	 * 5.
	 */
	public Error(String message, int code) {
		this("", message, "", code);
	}

	public Error(String title, String message) {
		this(title, message, "", 0);
	}

	public Error(String title, String message, int code) {
		this(title, message, "", code);
	}

	/**
	 * Same as the last constructor with details and code swapped; the int's position is what tells
	 * the two overloads apart.
	 */
	public Error(String title, String message, int code, String details) {
		this(title, message, details, code);
	}

	public Error(String title, String message, String details, int code) {
		this.title = title;
		this.message = message;
		this.details = details;
		this.code = code;
		this.problem = title;
		this.reason = message;
		this.detail = details;
		this.source = code;
	}

	/**
	 * A null or empty details both count as none.
	 */
	public boolean hasDetails() {
		return details != null && !details.isEmpty();
	}

	@Override
	public String toString() {
		return "Error@title=" + title + ", message=" + message + ", details=" + details + ", code=" + code;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel: title, message, details,
		// code.
		out.writeString(title);
		out.writeString(message);
		out.writeString(details);
		out.writeInt(code);
	}

	public static final Creator<Error> CREATOR = new Creator<Error>() {
		@Override
		public Error createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls fill title,
			// message and details in written order.
			return new Error(in.readString(), in.readString(), in.readString(), in.readInt());
		}

		@Override
		public Error[] newArray(int size) {
			return new Error[size];
		}
	};
}
