/*
 * Buffers per-URL play events as JSON and posts them in batches to an HTTP endpoint together with
 * user and device ids. addPlayEvent grows each URL's event by five seconds per call and calls
 * commitEvents once the number of distinct URLs reaches eventLimit or the accumulated play time
 * reaches commitInterval. commitEvents merges events saved in SharedPreferences by earlier failed
 * commits, sends them, and on an HTTP error or rejected reply writes the batch back under ev so
 * the next commit resends it. The state field gates intake: events are taken only in
 * RECEIVING_EVENTS and dropped while a commit is running.
 */
package com.eldelin.fuugo.core.account;

import android.content.SharedPreferences;

import com.eldelin.fuugo.utils.http.HttpRequest2;
import com.eldelin.fuugo.utils.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that handles sending tracking data to an endpoint
 */
public final class PlayTracker {

    /**
     * When null, commitEvents sends nothing and returns to RECEIVING_EVENTS at once, calling the
     * listener synchronously.
     */
    public String endpoint;
    public String username;
    public String deviceId;
    public String authenticationId;
    /**
     * Compared with the number of distinct URLs in the buffer, not with calls; a value of zero or
     * less makes every addPlayEvent commit.
     */
    public int eventLimit;
    /**
     * Holds unsent events as a JSON array string under ev; commitEvents clears every key in it
     * before each send, not only ev.
     */
    public SharedPreferences prefs;
    /**
     * Each entry has type, url, duration in seconds and time, the epoch milliseconds of its last
     * update.
     */
    private JSONArray events = new JSONArray();
    private String tag;

    /**
     * Starts as null, so addPlayEvent drops every event until something sets RECEIVING_EVENTS.
     */
    TrackerState state;
    /**
     * Milliseconds played since the last commit, 5000 per addPlayEvent call; it is reset only
     * inside the HTTP reply callback.
     */
    int playedTime;
    /**
     * Starts at 0 until setCommitInterval is called, so before that any accepted event meets the
     * time test and commits.
     */
    private int commitInterval;
    private CommitListener pendingListener;

    /**
     * Reports whether the shared instance exists; getInstance throws IllegalStateException rather
     * than returning null.
     */
    public static boolean isEnabled() {
        return instance != null;
    }

    public static PlayTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must call enableCrashReporting() first!");
        }
        return instance;
    }

    @Override
    public final String toString() {
        return "Tracker@tag=" + tag + ", user=" + username;
    }

    public final void setCommitInterval(final int interval) {
        // Clamps to at least one minute: 30000 becomes 60000, while 90000 stays 90000.
        if (interval >= 60000) {
            commitInterval = interval;
        } else {
            commitInterval = 60000;
        }
    }

    /**
     * Each call stands for five seconds of playback of url; with a 60000 interval, twelve calls
     * bring playedTime to 60000 and the twelfth commits.
     */
    public final void addPlayEvent(final String url) {
        if (state != TrackerState.RECEIVING_EVENTS) {
            new StringBuilder("addPlayEvent() - event ignored: ").append(state);
            return;
        }

        try {

            // create the event for this url if it does not exist yet
            JSONObject existing = findEvent(url);
            if (existing == null) {
                existing = new JSONObject();
                existing.put("type", "play");
                existing.put("url", url);
                existing.put("duration", 0);
                events.put(existing);
            }

            // remove whatever old time we had and just put the new one.
            // this is the last time the event was updated
            long time = System.currentTimeMillis();
            existing.remove("time");
            existing.put("time", time);

            // update the duration of the play event we're updating
            // we're adding 5 seconds
            int dur = existing.getInt("duration");
            dur += 5;
            existing.remove("duration");
            existing.put("duration", dur);

            // update our local per-commit counter...
            playedTime += 5000;
            new StringBuilder("addPlayEvent() - ").append(existing.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // commit once enough events were collected or enough time was played
        boolean commit = false;
        if (events.length() != 0) {
            // Size is tested first, so a full buffer commits even when little time was played.
            if (events.length() >= eventLimit) {
                commit = true;
            } else if (playedTime >= commitInterval) {
                new StringBuilder("... played time: ").append(playedTime);
                new StringBuilder("... commit interval: ").append(commitInterval);
                commit = true;
            }
        }

        if (commit) {
            // Automatic commits notify pendingListener, whereas commit() passes no listener.
            commitEvents(pendingListener);
        }
    }

    /**
     * Looks for an event with key url in current array
     * @param url the url of the event
     * @return The found JSON object, or null.
     */
    private JSONObject findEvent(final String url) {
        try {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = (JSONObject) events.get(i);
                if (((String) event.get("url")).compareTo(url) == 0) {
                    return event;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void commit() {
        commitEvents(null);
    }

    public final void commitEvents(final CommitListener listener) {
        boolean validate = true;
        // Set before sending so addPlayEvent drops events until the reply, which keeps the buffer
        // unchanged while its payload is in flight.
        state = TrackerState.COMMIT_IN_PROGRESS;

        if (endpoint != null) {
            HttpRequest2 request = new HttpRequest2(endpoint);

            // pull the saved events into the payload and clear them from the prefs;
            // they are saved again if the commit fails
            restoreEvents();
            String data = buildPayload();

            // After this the saved events exist only in the in-memory buffer and the payload.
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.commit();

            request.addParameter("data", data);
            // The reply arrives later through this listener; state, playedTime and the buffer
            // change only there.
            request.execute(new HttpResponse.RequestListener() {
                @Override
                public void onFinished(final HttpResponse response, final boolean success) {
                    if (success) {
                        // Transport success alone does not drop the batch; the body must also
                        // report status ok, otherwise the batch is kept as on an HTTP error.
                        if (validateResponse(response.body)) {
                            events = new JSONArray();
                        } else {
                            new StringBuilder("onFinished() - ERROR - failed due to invalid response: ").append(response.body);
                            if (prefs != null) {
                                // Appends whatever was saved under ev since the clear, then stores
                                // the whole buffer so the next commitEvents resends it; the buffer
                                // is emptied either way.
                                restoreEvents();
                                String value = events.toString();
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("ev", value);
                                edit.commit();
                            }
                            events = new JSONArray();
                        }
                    } else {
                        new StringBuilder("onFinished() - ERROR - failed due to http error: ").append(response.getStatusCode());
                        if (prefs != null) {
                            restoreEvents();
                            String value = events.toString();
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("ev", value);
                            edit.commit();
                        }
                        events = new JSONArray();
                    }

                    // Reset on every outcome, so the time toward the next commit starts from zero
                    // even when the batch was saved for a retry.
                    playedTime = 0;
                    state = TrackerState.RECEIVING_EVENTS;

                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
            // Skips the immediate completion below; the listener then runs from the HTTP callback.
            validate = false;
        }

        if (validate) {
            state = TrackerState.RECEIVING_EVENTS;
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Appends saved events without matching urls, so a url can appear twice; findEvent then
     * updates the first copy.
     */
    private void restoreEvents() {
        JSONArray add = loadSavedEvents();
        if (add != null) {
            new StringBuilder("appendRestoredEvents() - found: ").append(add.toString());
            for (int i = 0; i < add.length(); i++) {
                try {
                    JSONObject event = (JSONObject) add.get(i);
                    events.put(event);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when prefs is null, ev is absent or empty, or its value does not parse as a
     * JSON array.
     */
    private JSONArray loadSavedEvents() {
        if (prefs != null) {
            String value = prefs.getString("ev", "");
            if (!value.isEmpty()) {
                try {
                    return new JSONArray(value);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * True only when body parses as a JSON object whose status string equals ok exactly; malformed
     * JSON or a missing status yields false.
     */
    static boolean validateResponse(final String body) {
        boolean ok = false;
        try {
            JSONObject ret = new JSONObject(body);
            new StringBuilder("validate() - ").append(ret);
            ok = ret.getString("status").compareTo("ok") == 0;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * A null username or id is left out of user, since org.json's put removes the key when given a
     * null value.
     */
    private String buildPayload() {

        // {
        //  user: {
        //   username: "name",
        //   device_id: "dev_id",
        //   authentication_id: "auth_id",
        //  },
        //  events: array of event
        // }

        JSONObject body = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            user.put("username", username);
            user.put("device_id", deviceId);
            user.put("authentication_id", authenticationId);
            body.put("user", user);
            body.put("events", events);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String data = body.toString();
        new StringBuilder("collect() - ").append(body.toString());
        return data;
    }

    /** State of the tracker */
    public enum TrackerState {
        OFFLINE, RECEIVING_EVENTS, COMMIT_IN_PROGRESS
    }

    /**
     * This interface is used to notify listeners that a network operation
     * was completed.
     */
    public interface CommitListener {
        void onComplete();
    }

    private static PlayTracker instance;
}
