package com.eldelin.fuugo.utils.http;

/**
 * A request that POSTs its parameters as a form body.
 */
public class HttpRequest2 extends HttpRequest {

	public HttpRequest2(String url) {
		super(url);
	}

	@Override
	protected String method() {
		return "POST";
	}
}
