package com.eldelin.fuugo.utils.http;

/**
 * The plain GET request the home-screen loaders use.
 */
public class DefaultHttpRequest extends HttpRequest {

	public DefaultHttpRequest(String url) {
		super(url);
	}
}
