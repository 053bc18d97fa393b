package com.eldelin.fuugo.coremobile;

/**
 * Build-time flags of the app. DEBUG turns on the debug logging in the ui classes.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
