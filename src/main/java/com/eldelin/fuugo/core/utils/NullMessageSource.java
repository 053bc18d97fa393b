/*
 * Implements MessageSource as an empty source: incoming messages are discarded, every query
 * reports no message, and every getter and createMessage return null. toString marks it as void.
 */
package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.core.account.MessageSource;
import com.eldelin.fuugo.core.account.SimplePushMessage;
import com.eldelin.fuugo.model.items.Item;

public final class NullMessageSource implements MessageSource
{
	//- Public Methods -----------------------------------------------
	@Override
	public final boolean hasMessageFor(Item item)
	{
		return false;
	}

	/**
	 * The message is dropped, so hasMessage stays false afterwards.
	 */
	@Override
	public final void onMessage(SimplePushMessage message) {}

	@Override
	public final SimplePushMessage getNextMessage()
	{
		return null;
	}

	@Override
	public final SimplePushMessage getCurrentMessage()
	{
		return null;
	}

	@Override
	public final boolean hasMessage()
	{
		return false;
	}

	@Override
	public final SimplePushMessage createMessage(Item item)
	{
		return null;
	}

	@Override
	public final String toString()
	{
		return "SimplePushNotifier@Void";
	}
}
