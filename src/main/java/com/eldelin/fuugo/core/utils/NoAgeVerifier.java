/*
 * Implements AgeVerifier so that nothing is restricted: verification is never required, any PIN is
 * accepted and isRestricted is always false. Both verifyAge overloads return without calling their
 * callback.
 */
package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.account.AgeVerifier;
import com.eldelin.fuugo.model.items.Item;

public final class NoAgeVerifier implements AgeVerifier
{
	//- Public Methods -----------------------------------------------
	@Override
	public final boolean isAgeVerificationRequired()
	{
		return false;
	}

	@Override
	public final void verifyAge(Item item, AgeVerificationCallback callback) { }

	@Override
	public final void verifyAge(Item item, int cutoff, AgeVerificationCallback callback) { }

	@Override
	public final boolean verifyPin(Item item, String pin, int playerEvent)
	{
		return true;
	}

	public final boolean isRestricted(Item item, String rating, int age)
	{
		return false;
	}
}
