package com.eldelin.fuugo.model;

/**
 * A user comment shown beside a video: a title, a body and an image.
 */
public class Comment {

	private final String title;
	private final String body;
	private final String imageUrl;

	public Comment(String title, String body, String imageUrl) {
		this.title = title;
		this.body = body;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public String toString() {
		return "Comment@title=" + title;
	}
}
