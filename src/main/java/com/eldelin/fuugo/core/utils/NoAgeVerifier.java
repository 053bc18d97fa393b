package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.account.AgeVerifier;
import com.eldelin.fuugo.model.items.Item;

/**
 * Reports verification as disabled and restricts nothing; the verify methods never invoke their
 * callback.
 */
public final class NoAgeVerifier implements AgeVerifier
{
	//- Public Methods -----------------------------------------------
	@Override
	public final boolean isEnabled()
	{
		return false;
	}

	@Override
	public final void verify(Item item, AgeVerificationCallback callback) { }

	@Override
	public final void verify(Item item, int cutoff, AgeVerificationCallback callback) { }

	@Override
	public final boolean isRestricted(Item item, String rating, int age)
	{
		return false;
	}
}
