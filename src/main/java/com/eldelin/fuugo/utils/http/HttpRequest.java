/*
 * Sends a GET, or a form POST when a subclass's method() returns "POST", and stores the outcome in
 * the inherited HttpResponse fields. Every listener entry point goes through start(), which runs
 * perform() on a new thread and then posts the report to the main looper. Listeners therefore run
 * on the main thread, after the fields are set. Parameters gathered with addParam are joined by
 * query() into either the URL or the body. Each listener call starts another request on the same
 * object.
 */
package com.eldelin.fuugo.utils.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * A GET request over HttpURLConnection, run on a thread of its own; the listener hears the
 * outcome on the main thread. Setting a listener, or execute/send, starts the request. The
 * request is its own response: rawChunks (= body) holds the reply.
 */
public class HttpRequest extends HttpResponse {

	public interface RequestListener {
		void onFinished(HttpRequest response, boolean success);
	}

	public final String url;
	/** The reply body, as body */
	public String rawChunks = "";
	/**
	 * Each entry is a finished key=value pair, sent in the order it was added.
	 */
	protected final Vector<String> params = new Vector<>();
	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds.
	 */
	private int timeoutMs = 15000;

	public HttpRequest(String url) {
		this.url = url;
	}

	public void setTimeout(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/** One "key=value" pair, the value already encoded */
	public void addParam(String param) {
		params.add(param);
	}

	public void addParam(String key, String value) {
		try {
			// A null value is sent as empty, e.g. addParam("q", null) adds "q="; URLEncoder turns
			// spaces into +.
			params.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (IOException exception) {
			// UTF-8 is always supported on the JVM, so this wraps an exception that does not occur
			// in practice.
			throw new IllegalStateException(exception);
		}
	}

	public void addParameter(String key, String value) {
		addParam(key, value);
	}

	public void setListener(final RequestListener listener) {
		// The listener gets this request and whether the status was 2xx, on the main thread.
		start(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(HttpRequest.this, isSuccess());
			}
		});
	}

	public void setListener(final HttpResponse.RequestListener listener) {
		execute(listener);
	}

	public void execute(final HttpResponse.RequestListener listener) {
		start(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(HttpRequest.this, isSuccess());
			}
		});
	}

	public void send(HttpResponse.RequestListener listener) {
		execute(listener);
	}

	protected String query() {
		StringBuilder query = new StringBuilder();
		for (String param : params) {
			// Puts & only between entries, e.g. [a=1, b=2] gives a=1&b=2; no params give "".
			query.append(query.length() == 0 ? "" : "&").append(param);
		}
		return query.toString();
	}

	/** POST requests send the parameters as a form body; GET puts them in the URL */
	protected String method() {
		return "GET";
	}

	private boolean isSuccess() {
		// statusCode stays -1 when no response code was read, so a failed connection reports as
		// unsuccessful.
		return statusCode >= 200 && statusCode < 300;
	}

	private void start(final Runnable report) {
		// The Handler is bound to the main looper, not the caller's, so the report runs on the
		// main thread whichever thread started the request.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				perform();
				// Posted only after perform() returns, so the report sees every field perform()
				// set.
				main.post(report);
			}
		}, "HttpRequest").start();
	}

	void perform() {
		HttpURLConnection connection = null;
		try {
			boolean post = method().equals("POST");
			String target = post || params.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query();
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setRequestMethod(method());
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body must be written before getResponseCode, which sends the request.
				try (OutputStream out = connection.getOutputStream()) {
					out.write(query().getBytes("UTF-8"));
				}
			}
			statusCode = connection.getResponseCode();
			if (isSuccess()) {
				// body, content and rawChunks all get the same text.
				body = content = rawChunks = read(connection.getInputStream());
			} else {
				// getErrorStream may return null, which read() turns into "".
				errorBody = read(connection.getErrorStream());
				errorMessage = error = "HTTP " + statusCode + " " + connection.getResponseMessage();
			}
		} catch (SocketTimeoutException exception) {
			// No answer in time counts as 408 Request Timeout.
			statusCode = 408;
			errorMessage = error = "timeout: " + exception.getMessage();
		} catch (IOException | RuntimeException exception) {
			// Any other IO or runtime failure, such as a malformed URL, records the exception's
			// text.
			errorMessage = error = String.valueOf(exception);
		} finally {
			if (connection != null) {
				// Runs on success and on failure alike, so every opened connection is
				// disconnected.
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		// A null stream gives "".
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	@Override
	public String toString() {
		return "HttpRequest@url=" + url + ", status=" + statusCode;
	}
}
