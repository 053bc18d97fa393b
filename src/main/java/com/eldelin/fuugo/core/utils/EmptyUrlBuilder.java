/*
 * Implements UrlBuilder by returning an empty string from both buildUrl and createMessage,
 * whatever VideoItem is passed.
 */
package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.player.model.UrlBuilder;
import com.eldelin.fuugo.player.model.VideoItem;

public final class EmptyUrlBuilder implements UrlBuilder
{
	//- Public Methods -----------------------------------------------
	@Override
	public final String buildUrl(VideoItem videoItem)
	{
		return "";
	}

	@Override
	public final String createMessage(VideoItem videoItem)
	{
		return "";
	}
}
