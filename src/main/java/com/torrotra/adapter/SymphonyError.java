/*
 * Four error kinds, each pairing a numeric code with a text. The constructor stores that text as
 * both message and defaultMessage, and the package-private fields are read directly by
 * SymphonyAdapter.
 */
package com.torrotra.adapter;

/**
 * Error codes and texts passed to ResolveCallback.onResolveError.
 */
public enum SymphonyError {
	DEFAULT_ERROR(100500, "An error occurred"),
	NO_ACCESS_ERROR(100401, "Access to stream content denied"),
	MALFORMED_RESPONSE_ERROR(100109, "Unidentified response while checking access rights"),
	EMPTY_URL_ERROR(100108, "Invalid response while checking access rights");
	
	int code;
	String message;
	String defaultMessage;
	
	private SymphonyError(int code, String defaultMessage) {
		this.code = code;
		this.message = defaultMessage;
		this.defaultMessage = defaultMessage;
	}
}
