package com.eldelin.fuugo.auth;

/**
 * Decides whether the user may watch an item (an Item, TimedItem or {@link Authorizable}).
 */
public interface AccountStore {
	void authorize(Object item, AuthorizationCallback callback);
}
