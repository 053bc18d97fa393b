package com.eldelin.fuugo.coremobile.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listeners for the player views: a single tap is passed to the owner.
 */
public final class GestureListeners {
    private GestureListeners() {
    }

    /**
     * Receives single taps on a player view or its touch area.
     */
    public interface SingleTapListener {
        void onSingleTap();
    }

    public static <T extends SingleTapListener> GestureDetector.SimpleOnGestureListener create(final T owner) {
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                owner.onSingleTap();
                return true;
            }
        };
    }
}
