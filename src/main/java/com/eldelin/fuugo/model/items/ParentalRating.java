/*
 * Immutable rating value with public final fields. Instances are built only through the two
 * factories, which fix the type string to one of two constants.
 */
package com.eldelin.fuugo.model.items;

import java.io.Serializable;

/**
 * Content rating within a {@link ParentalRatingSystem}, of type "LINEAR" or "VOD".
 * A pin is required when a validity range is set.
 */
public final class ParentalRating implements Serializable {

    public final String type;
    public final String value;
    public final int age;
    public final int validFrom;
    public final int validTo;

    public static ParentalRating createLinear(String value, int age, int validFrom, int validTo) {
        return new ParentalRating("LINEAR", value, age, validFrom, validTo);
    }

    public static ParentalRating createVod(String value, int age, int validFrom, int validTo) {
        return new ParentalRating("VOD", value, age, validFrom, validTo);
    }

    /**
     * Private, so every instance carries a type set by createLinear or createVod and never null.
     */
    private ParentalRating(String _type, String _value, int _age, int _validFrom, int _validTo) {
        type = _type;
        value = _value;
        age = _age;
        validFrom = _validFrom;
        validTo = _validTo;
    }

    @Override
    public final String toString() {
        // Includes the derived pin flag, so log output shows it without a separate call.
        return "ParentalRating@"
            + "type=" + type
            + ", value=" + value
            + ", age=" + age
            + ", valid=" + validFrom + "-" + validTo
            + ", pin required=" + isPinRequired();
    }

    /**
     * Any nonzero bound counts. For example, validFrom 0 and validTo 0 gives false, while
     * validFrom 0 and validTo 5 gives true.
     */
    public final boolean isPinRequired() {
        return (validFrom != 0) || (validTo != 0);
    }
}
