/*
 * Implements AccountStore by calling the callback at once, on the caller's thread, with
 * AuthorizationResult.FREE. The sender is ignored, and toString names it an all-free authorizer.
 */
package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.auth.AccountStore;
import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;

public final class FreeAccountStore implements AccountStore
{
	//- Public Methods -----------------------------------------------
	@Override
	public final void authorize( Object sender, AuthorizationCallback callback)
	{
		callback.onResult(AuthorizationResult.FREE);
	}

	@Override
	public final String toString()
	{
		return "Authorizer@AllFree";
	}
}
