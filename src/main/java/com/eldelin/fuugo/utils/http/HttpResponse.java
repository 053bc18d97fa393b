package com.eldelin.fuugo.utils.http;

/**
 * The outcome of an HTTP request: status, body on success, error text and error body otherwise.
 */
public class HttpResponse {

	public interface RequestListener {
		void onFinished(HttpResponse response, boolean success);
	}

	/** The reply body; content is the same text */
	public String body = "";
	public String content = "";
	/** The reply body of a failed request */
	public String errorBody = "";
	/** Why the request failed; error is the same text */
	public String errorMessage = "";
	public String error = "";
	protected int statusCode = -1;

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String describe() {
		return "HttpResponse@status=" + statusCode + ", error=" + errorMessage + ", body=" + body + ", errorBody=" + errorBody;
	}
}
