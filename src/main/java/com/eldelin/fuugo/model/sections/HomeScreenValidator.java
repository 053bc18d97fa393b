/*
 * isValid checks a fetched payload, and accept runs on a screen only after its payload has passed
 * isValid.
 */
package com.eldelin.fuugo.model.sections;

public interface HomeScreenValidator {

    boolean isValid(final String source);
    void accept(final HomeScreen screen);
}
