/*
 * Fetches one home screen payload from a URL and reports the result through a PageLoadListener.
 * Each finished request produces exactly one callback: onPagesLoaded after the validator accepts a
 * payload, onMalformedXml when it is rejected, or onNetworkError otherwise. The listener and
 * validator are package-visible, so HomeScreenLoadQueue drives the same callbacks from its own
 * requests.
 */
package com.eldelin.fuugo.model.sections;

import com.eldelin.fuugo.utils.http.DefaultHttpRequest;
import com.eldelin.fuugo.utils.http.HttpRequest;

public final class PageLoader {

    public interface PageLoadListener {

        void onPagesLoaded(HomeScreen screen);
        void onNetworkError(String reason);
        void onMalformedXml();
    }

    final PageLoadListener listener;
    final HomeScreenValidator validator;

    public PageLoader(final HomeScreenValidator validator, final PageLoadListener listener) {
        this.validator = validator;
        this.listener = listener;
    }

    void loadFromUrl(final HomeScreen homeScreen, final String url, final int timeoutMs) {
        final HttpRequest request = new DefaultHttpRequest(url);
        request.setTimeout(timeoutMs);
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

                    if (validator.isValid(payload)) {

                        validator.accept(homeScreen);
                        // The raw payload is stored on the screen as the fallback for later failed
                        // loads.
                        homeScreen.lastSourceUrl = payload;

                        listener.onPagesLoaded(homeScreen);
                    } else {
                        listener.onMalformedXml();
                    }
                } else {

                    new StringBuilder()
                            .append("... ERROR - failed to load JSON: ")
                            .append(response.getErrorMessage());

                    boolean error = true;
                    final int status = response.getStatusCode();

                    // Only statuses 408 and 403 may fall back to the payload from an earlier
                    // successful load, which is validated and accepted again before onPagesLoaded.
                    if (status == 408 || status == 403) {

                        // try to load old, if available

                        final String lastSource = homeScreen.lastSourceUrl;

                        if (lastSource != null && ! lastSource.isEmpty()) {

                            // Once a stored payload exists, its validation result decides the
                            // callback and the network error below is skipped.
                            error = false;

                            if (validator.isValid(lastSource)) {

                                validator.accept(homeScreen);
                                homeScreen.lastSourceUrl = lastSource;

                                listener.onPagesLoaded(homeScreen);
                            } else {
                                listener.onMalformedXml();
                            }
                        }
                    }

                    if (error) {
                        // The reason is the status in parentheses, for example (404).
                        listener.onNetworkError("(" + response.getStatusCode() + ")");
                    }
                }
            }
        });
    }
}
