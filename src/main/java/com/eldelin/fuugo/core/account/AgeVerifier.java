/*
 * Age-check contract: whether verification is on, asynchronous checks with an optional player
 * event, and PIN confirmation returning the match.
 */
package com.eldelin.fuugo.core.account;

import com.eldelin.fuugo.model.items.Item;

public interface AgeVerifier {

	boolean isAgeVerificationRequired();
	void verifyAge(Item item, AgeVerificationCallback resultCallback);
	void verifyAge(Item item, int playerEvent, AgeVerificationCallback resultCallback);
    boolean verifyPin(Item item, String pin, int playerEvent);
}
