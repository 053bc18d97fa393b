package com.eldelin.fuugo.plugin.api.secondary;

import android.support.v4.app.Fragment;

/**
 * A secondary sign-in option; the login chooser shows its fragment.
 */
public interface Plugin {
	Fragment createFragment();
}
