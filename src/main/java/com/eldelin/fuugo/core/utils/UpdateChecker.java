/*
 * Decides whether a home screen's data is stale and, on request, reloads it through a
 * HomeScreenLoadQueue, passing the first loaded home screen or the error to an UpdateListener. The
 * last check time is static and shared by every instance. The first constructor call sets it to
 * now, and each checkForUpdate resets it, so isUpdateDue measures the time since the previous
 * check made by any checker. The reload source depends on homeScreen.loaded: FeedJsonParser with a
 * true flag when it is set, LocalDataSource with false otherwise.
 */
package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.d.factory.FeedJsonParser;
import com.eldelin.fuugo.impl.factory.xml.LocalDataSource;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.HomeScreenLoadQueue;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;
import java.util.Vector;

/**
 * Reads a home screen's refresh interval and determines if it's time to load fresh data based on that.
 */
public final class UpdateChecker {

    public interface UpdateListener {

        void onUpdateAvailable(HomeScreen updatedHomeScreen);

        void onUpdateFailed(Error e);

    }

    private HomeScreen homeScreen;

    /**
     * -1 means not yet set; because the field is static, creating a new checker does not restart
     * the interval.
     */
    private static long lastCheckTime = -1;

    /**
     * Only the first instance ever sets the shared time; later constructions leave it alone.
     */
    public UpdateChecker(HomeScreen homeScreen) {
        this.homeScreen = homeScreen;

        if (lastCheckTime == -1) {
            lastCheckTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Returns true when homeScreen is null. cacheDuration is compared directly with elapsed
     * milliseconds: with a 60000 ms duration, 45000 ms since the last check gives false and 60000
     * ms or more gives true.
     */
    public final boolean isUpdateDue() {
        boolean needsUpdating = true;

        if (homeScreen != null) {
            final long refreshInterval = homeScreen.cacheDuration;
            final long timePassed = Calendar.getInstance().getTimeInMillis() - lastCheckTime;
            needsUpdating = timePassed >= refreshInterval;

            new StringBuilder("... current time: ").append(Calendar.getInstance().getTime());
            new StringBuilder("... refresh interval: ").append(TimeFormat.formatDuration(refreshInterval));
            new StringBuilder("... time passed since last check: ").append(TimeFormat.formatDuration(timePassed));
            if (timePassed < refreshInterval) {
                Calendar nextRefresh = Calendar.getInstance();
                nextRefresh.add(Calendar.MILLISECOND, (int) (refreshInterval - timePassed));
                new StringBuilder("... next update: ").append(nextRefresh.getTime());
            }
        }

        return needsUpdating;
    }

    /**
     * Resets the shared time before loading, so the next due check counts from here whether or not
     * the load succeeds; homeScreen must be non-null because it is read just below.
     */
    public final void checkForUpdate(final UpdateListener listener) {
        // reset to "now"
        lastCheckTime = Calendar.getInstance().getTimeInMillis();

        HomeScreenLoadQueue loadQueue;

        if (homeScreen.loaded) {
            loadQueue = new HomeScreenLoadQueue(new FeedJsonParser(), new HomeScreenLoadQueue.QueueListener() {
                boolean loaded = false;

                @Override
                public final void onAllLoaded(Vector<HomeScreen> homeScreens) {
                    new StringBuilder("onAllHomeScreensLoaded() - homeScreens: ").append(homeScreens.size());
                    // Only the first home screen is reported; on an empty vector firstElement
                    // throws NoSuchElementException.
                    listener.onUpdateAvailable(homeScreens.firstElement());
                }

                @Override
                public final void onLoadFailed(Error error, HomeScreen homeScreen) {
                    listener.onUpdateFailed(error);
                }
            }, true);
            // The home screen is enqueued before startLoading, so the queue has it when loading
            // begins.
            loadQueue.enqueue(homeScreen);
            loadQueue.startLoading();
        }
        else {
            loadQueue = new HomeScreenLoadQueue(new LocalDataSource(), new HomeScreenLoadQueue.QueueListener() {
                boolean loaded = false;

                @Override
                public final void onAllLoaded(Vector<HomeScreen> homeScreens) {
                    new StringBuilder("onAllHomeScreensLoaded() - homeScreens: ").append(homeScreens.size());
                    listener.onUpdateAvailable(homeScreens.firstElement());
                }

                @Override
                public final void onLoadFailed(Error error, HomeScreen homeScreen) {
                    listener.onUpdateFailed(error);
                }
            }, false);
            loadQueue.enqueue(homeScreen);
            loadQueue.startLoading();
        }
    }

}
