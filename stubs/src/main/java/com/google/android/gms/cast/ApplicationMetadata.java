// Stand-in for Google Cast's ApplicationMetadata: the receiver application a cast device runs.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
	private final String applicationId;

	public ApplicationMetadata(String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
	public String toString() {
		return "ApplicationMetadata{" + applicationId + "}";
	}
}
