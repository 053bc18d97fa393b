package com.eldelin.fuugo.core.account;

/**
 * A message from the CSM: its type (such as an update-required notice), title and body.
 */
public final class SimplePushMessage {
	public String type = "";
	public String title = "";
	public String body = "";

	public SimplePushMessage() {
	}

	public SimplePushMessage(String type, String title, String body) {
		this.type = type;
		this.title = title;
		this.body = body;
	}

	@Override
	public String toString() {
		return "SimplePushMessage@type=" + type + ", title=" + title;
	}
}
