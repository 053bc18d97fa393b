/*
 * Holds a named, growable list of ParentalRating entries and filters it by each rating's type
 * string.
 */
package com.eldelin.fuugo.model.items;

import java.io.Serializable;
import java.util.Vector;

/**
 * Named rating system holding a list of ratings.
 */
public final class ParentalRatingSystem implements Serializable {

    public final String name;
    /**
     * Public, so callers can also add to it directly, bypassing addRating.
     */
    public final Vector<ParentalRating> ratings = new Vector<>();

    public ParentalRatingSystem(String _name) {
        name = _name;
    }

    @Override
    public final String toString() {
        return "ParentalRatingSystem@name=" + name;
    }

    public final void addRating(ParentalRating rating) {
        ratings.add(rating);
    }

    /**
     * Builds a new vector of matches in insertion order. An unknown or null type gives an empty
     * vector, since each stored type is non-null.
     */
    public final Vector<ParentalRating> getRatingsByType(String type) {
        Vector<ParentalRating> result = new Vector<>();
        for (ParentalRating rating : ratings) {
            if (rating.type.equals(type)) {
                result.add(rating);
            }
        }
        return result;
    }
}
