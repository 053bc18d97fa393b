/*
 * Declares a deprecated loader lifecycle of start, pause, resume, stop and release. Its listener
 * has one callback for each of these five steps.
 */
package com.eldelin.fuugo.homescreen.loader;

@Deprecated
public interface HomeScreenLoader {

    final class LoaderException extends Exception {

        public LoaderException(final String message) {
            super(message);
        }
    }

    interface LoaderListener {

        void onStarted(HomeScreenLoader loader);
        void onPaused(HomeScreenLoader loader);
        void onResumed(HomeScreenLoader loader);
        void onStopped(HomeScreenLoader loader);
        void onReleased(HomeScreenLoader loader);
    }

    void start();
    void setListener(LoaderListener listener);
    void pause();
    void resume();
    void stop();
    void release();
}
