package com.eldelin.fuugo.core.account;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ParentalRating;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Age rules for an item's parental rating: an unknown user age or a user younger than the rating
 * is refused; ratings from minAgePinLimit up need the user's PIN during the rating's hours
 * (validFrom to validTo, server time); a confirmed PIN holds for the item until those hours end.
 */
final class AgeVerificationController {

	private static final Hashtable<Integer, Long> confirmedUntil = new Hashtable<>();

	static void verify(Item item, int age, int minAgePinLimit, long now, int playerEvent, AgeVerificationCallback callback) {
		ParentalRating rating = ratingOf(item);
		AuthorizationResult result = AuthorizationResult.AGE_VERIFICATION_PASS;
		if (rating != null && rating.age > 0) {
			Long until = confirmedUntil.get(item.getId());
			if (age <= 0) {
				result = AuthorizationResult.AGE_VERIFICATION_UNKNOWN_AGE;
			} else if (age < rating.age) {
				result = AuthorizationResult.AGE_VERIFICATION_RESTRICTED;
			} else if (rating.age >= minAgePinLimit && windowEnd(rating, now) > 0 && (until == null || until <= now)) {
				result = AuthorizationResult.AGE_VERIFICATION_REQUIRED;
			}
		}
		callback.onResult(result);
	}

	static void confirmPin(Item item, long now, int playerEvent) {
		ParentalRating rating = ratingOf(item);
		if (rating != null) {
			confirmedUntil.put(item.getId(), windowEnd(rating, now));
		}
	}

	/** A channel is rated by the programme on air */
	private static ParentalRating ratingOf(Item item) {
		if (item instanceof Channel && ((Channel) item).getCurrentProgram() != null) {
			item = ((Channel) item).getCurrentProgram();
		}
		return item == null ? null : item.getParentalRating();
	}

	/**
	 * The end (ms) of the rating's PIN hours that now falls in, or 0 outside them. Hours wrap past
	 * midnight: 22 to 6 covers the night.
	 */
	private static long windowEnd(ParentalRating rating, long now) {
		if (!rating.isPinRequired()) {
			return 0;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		boolean inside = rating.validFrom < rating.validTo
				? hour >= rating.validFrom && hour < rating.validTo
				: hour >= rating.validFrom || hour < rating.validTo;
		if (!inside) {
			return 0;
		}
		if (hour >= rating.validTo) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, rating.validTo);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
