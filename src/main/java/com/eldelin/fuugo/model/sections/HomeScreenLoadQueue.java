/*
 * Loads queued home screens one at a time, in the order they were enqueued. loadNext takes the
 * first pending screen and fetches it either directly or through a datasets index. On success it
 * adds the screen to loaded and calls itself again; once nothing is pending, it reports the loaded
 * list through onAllLoaded. A failure reports onLoadFailed and does not call loadNext, so the
 * screens still pending stay in the queue.
 */
package com.eldelin.fuugo.model.sections;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.http.DefaultHttpRequest;
import com.eldelin.fuugo.utils.http.HttpRequest;

public final class HomeScreenLoadQueue {

    private PageLoader currentLoader = null;
    private Vector<HomeScreen> pending = new Vector<>();
    Vector<HomeScreen> loaded = new Vector<>();

    /**
     * Milliseconds per request. It is read when each screen starts, so a change applies from the
     * next screen on.
     */
    public int timeout = 5000; // five seconds

    final QueueListener listener;
    private final HomeScreenValidator validator;
    private final boolean useDatasetJson;

    public HomeScreenLoadQueue(final HomeScreenValidator validator,
                               final QueueListener listener, final boolean useDatasetJson) {
        this.listener = listener;
        this.validator = validator;
        this.useDatasetJson = useDatasetJson;
    }

    public void enqueue(final HomeScreen screen) {
        new StringBuilder()
                .append("addHomeScreenToLoadQueue() - ")
                .append(screen.subDir);

        pending.add(screen);
    }

    /**
     * Does nothing on an empty queue, so onAllLoaded is not called unless at least one screen was
     * enqueued.
     */
    public void startLoading() {
        if (! pending.isEmpty()) {
            loadNext();
        }
    }

    final void loadNext() {

        final boolean hasNext = ! pending.isEmpty();

        if (hasNext) {

            final HomeScreen homeScreen = pending.firstElement();

            new StringBuilder()
                    .append("loadNext() - ")
                    .append(homeScreen);

            // Removing the screen before any request starts means it is not picked up again when
            // loadNext runs from onPagesLoaded.
            pending.remove(homeScreen);

            final PageLoader loader = currentLoader = new PageLoader(validator, new PageLoader.PageLoadListener() {

                @Override
                public void onPagesLoaded(HomeScreen loadedScreen) {
                    new StringBuilder()
                            .append("onPagesLoaded() - ")
                            .append(loadedScreen);

                    loaded.add(loadedScreen);
                    // Chaining from the success callback is what advances the queue; the next
                    // screen starts only after this one has finished.
                    loadNext();
                }

                @Override
                public void onNetworkError(final String reason) {
                    new StringBuilder()
                            .append("onNetworkError() - ")
                            .append(homeScreen);

                    // Network failures carry code 2001 and the reason text, such as (404), and the
                    // queue stops here.
                    listener.onLoadFailed(
                            new Error("com.eldelin.fuugo.homescreenloader.error.problem.update.failed",
                                    "com.eldelin.fuugo.homescreenloader.error.reason.network.problem", reason, 2001), homeScreen);
                }

                @Override
                public void onMalformedXml() {
                    new StringBuilder()
                            .append("onMalformedXml() - ")
                            .append(homeScreen);

                    // Rejected payloads carry code 2002 with no reason text, and the queue stops
                    // here as well.
                    listener.onLoadFailed(
                            new Error("com.eldelin.fuugo.homescreenloader.error.problem.update.failed",
                                    "com.eldelin.fuugo.homescreenloader.error.reason.malformed.xml", 2002), homeScreen);
                }
            });

            final int timeout = this.timeout;

            new StringBuilder()
                    .append("start() - ")
                    .append(homeScreen)
                    .append(", timeout: ")
                    .append(timeout);

            if (useDatasetJson) {
                final String url = homeScreen.getPath();

                // A path that does not end with datasets.json is treated as the page JSON itself
                // and loaded through the PageLoader.
                if (! url.endsWith("datasets.json")) {
                    loader.loadFromUrl(homeScreen, url, timeout);
                } else {
                    // the datasets file points to the actual page JSON
                    final HttpRequest request = new DefaultHttpRequest(url);
                    request.setTimeout(timeout);
                    request.setListener(new HttpRequest.RequestListener() {
                        @Override
                        public void onFinished(final HttpRequest response, final boolean success) {
                            new StringBuilder()
                                    .append("onFinished() - ")
                                    .append(response)
                                    .append(", success: ")
                                    .append(success);

                            if (success) {
                                try {
                                    final JSONObject object = new JSONObject(response.rawChunks);

                                    // A response without a datasets array throws JSONException and
                                    // ends in onMalformedXml.
                                    final JSONArray datasets = object.getJSONArray("datasets");

                                    // Picks the first entry whose platform is android and whose
                                    // target is live. An entry without platform, an android entry
                                    // without target, or a matching entry without json throws
                                    // JSONException, which ends the scan with onMalformedXml.
                                    for (int i = 0; i < datasets.length(); i++) {
                                        final JSONObject element = datasets.getJSONObject(i);

                                        if (element.getString("platform").equals("android") &&
                                                element.getString("target").equals("live")) {

                                            final String path = element.getString("json");
                                            // The json path is appended with no separator, so
                                            // rootDir /data, subDir /home and path /page.json give
                                            // /data/home/page.json.
                                            final String datasetUrl = homeScreen.rootDir + homeScreen.subDir + path;

                                            loader.loadFromUrl(homeScreen, datasetUrl, timeout);
                                            // Returning here keeps the malformed callback below
                                            // from also firing after a matching entry has started
                                            // loading.
                                            return;
                                        }
                                    }
                                } catch (final JSONException exception) {
                                    exception.printStackTrace();
                                }
                                // An index without a usable entry fails like a malformed feed.
                                loader.listener.onMalformedXml();
                            } else {
                                // A failed index request reports its status in parentheses, such
                                // as (500). No earlier payload is tried for the index.
                                loader.listener.onNetworkError("(" + response.getStatusCode() + ")");
                            }
                        }
                    });
                }
            } else {
                // Without datasets mode the request is handled inline with the same rules as
                // PageLoader.loadFromUrl, using that loader's validator and listener.
                final String url = homeScreen.getPath();
                final HttpRequest request = new DefaultHttpRequest(url);
                request.setTimeout(timeout);
                request.setListener(new HttpRequest.RequestListener() {
                    @Override
                    public void onFinished(final HttpRequest response, final boolean success) {

                        new StringBuilder()
                                .append("onFinished() - ")
                                .append(response)
                                .append(", success: ")
                                .append(success);

                        if (success) {

                            final String payload = response.rawChunks;

                            if (loader.validator.isValid(payload)) {

                                loader.validator.accept(homeScreen);
                                // Keeping the raw payload lets a later 408 or 403 response fall
                                // back to it.
                                homeScreen.lastSourceUrl = payload;

                                loader.listener.onPagesLoaded(homeScreen);
                            } else {
                                loader.listener.onMalformedXml();
                            }
                        } else {

                            new StringBuilder()
                                    .append("... ERROR - failed to load xml: ")
                                    .append(response.getErrorMessage());

                            boolean error = true;
                            final int status = response.getStatusCode();

                            // Only a timeout (408) or forbidden (403) status may reuse the stored
                            // payload. Any other failure, or one with no stored payload, reports a
                            // network error.
                            if (status == 408 || status == 403) {

                                // try to load old, if available

                                final String lastSource = homeScreen.lastSourceUrl;

                                if (lastSource != null && ! lastSource.isEmpty()) {

                                    // The stored payload's outcome, loaded or malformed, becomes
                                    // the only callback sent.
                                    error = false;

                                    if (loader.validator.isValid(lastSource)) {

                                        loader.validator.accept(homeScreen);
                                        homeScreen.lastSourceUrl = lastSource;

                                        loader.listener.onPagesLoaded(homeScreen);
                                    } else {
                                        loader.listener.onMalformedXml();
                                    }
                                }
                            }

                            if (error) {
                                // For example, a 404, or a 408 with nothing stored, gives
                                // onNetworkError with "(404)" or "(408)".
                                loader.listener.onNetworkError("(" + response.getStatusCode() + ")");
                            }
                        }
                    }
                });
            }
        } else {
            // Reached after the last pending screen has loaded. It passes the queue's own loaded
            // Vector, which is never cleared and so also holds screens from earlier runs.
            listener.onAllLoaded(loaded);
        }
    }

    public interface QueueListener {

        /**
         * Receives the screen whose load failed, not the whole queue.
         */
        void onLoadFailed(final Error error, final HomeScreen restrictedScreen);
        void onAllLoaded(final Vector<HomeScreen> loadedScreens);
    }
}
