/*
 * Measures watch time while active is set. A background thread wakes once a minute and calls
 * update, which posts a view-hours event for the time since the previous update and adds it to a
 * running total. When that total first passes 5, 10, 30 and 60 seconds, one effective-view event
 * is posted for each threshold. stop flushes the partial interval and clears active, and release
 * ends the thread. The total and lastTime are static, so instances share them and each constructor
 * resets them.
 */
package com.caltelix.player.state;

import com.caltelix.player.base.PlayerTracker;
import com.caltelix.player.message.EventBuilder;
import com.caltelix.player.message.EventData;
import com.caltelix.player.message.PlaybackTracker;

import org.json.JSONException;

public final class ViewHourTracker {

    private LogTag        tag = LogTag.create("VMTX." + this.getClass().getSimpleName() + ":");
    private PlaybackTracker reporter;
    private PlayerTracker session;
    /**
     * One minute in milliseconds (60000), the gap between timer ticks.
     */
    private final long    tickInterval = 1 * 60 * 1000;	//1 minute
    private Thread        timerThread;
    volatile boolean      running = false;
    /**
     * The tick calls update only while this is true; the constructor leaves it false, so counting
     * starts when a caller sets it.
     */
    public  volatile boolean active = false;
    /**
     * Static, and reset to zero by each constructor.
     */
    private static long   totalViewHours;
    public static volatile long lastTime;
    /**
     * The threshold flags are per instance and stay set once raised, so each effective-view event
     * posts at most once per tracker.
     */
    private       boolean reported5s;
    private       boolean reported10s;
    private       boolean reported30s;
    private       boolean reported60s;

    public ViewHourTracker(PlayerTracker session) {
        super();
        this.running = false;
        this.reporter = session.reporter;
        this.session = session;

        // Setting active later does not reset this, so the first update after that counts from
        // here or from the last update.
        this.lastTime = Platform.getInstance().getTimeMillis();

        // Sleeps first, so the first update comes a minute after construction. An interrupt skips
        // one tick only; the loop ends once release clears running.
        timerThread = new Thread(new Runnable() {
            public final void run() {
                while(running) {
                    try {
                        Thread.sleep(tickInterval);
                        // active is read without the lock; update itself is synchronized.
                        if (active) {
                            update();
                        }
                    } catch(InterruptedException e) {
                        new StringBuilder("Viewhour handler thread exception : ").append(e.getMessage());
                    }
                }
            }
        });

        //initialize viewhour timer and time reference fields
        totalViewHours = 0L;
        reported5s = false;
        reported10s= false;
        reported30s= false;
        reported60s= false;

        active = false;
        running = true;
        timerThread.start();
    }

    final synchronized public void update() {
        long now = Platform.getInstance().getTimeMillis();
        // A full tick gives about 60000 ms; a stop soon after a tick gives the shorter remainder.
        long elapsed = now - lastTime;
        String timestampLabel = session.getTimestampLabel();

        // post the viewhour message
        if (reporter.eventData.checkRequiredFields() && reporter.validateTime(now, elapsed)) {
            reporter.refreshSession(now);
            EventBuilder builder = new EventBuilder(reporter.eventData);
            EventData data = reporter.eventData;
            data.eventTime = now;
            data.symbolicPosition = timestampLabel;
            data.viewedTime = elapsed;
            data.eventType = EventData.EventType.VIEWHOURS;
            try {
                builder.addHeader().addSession().addDevice().addContent().getBody()
                        .put(EventData.ParamKey.SYMBOLIC_POSITION.toString(), String.valueOf(reporter.eventData.symbolicPosition))
                        .put(EventData.ParamKey.DURATION.toString(), reporter.eventData.getDuration())
                        .put(EventData.ParamKey.BITRATE.toString(), String.valueOf(reporter.eventData.bitrate))
                        .put(EventData.ParamKey.RESOLUTION.toString(), reporter.eventData.resolution)
                        .put(EventData.ParamKey.VIEWHOURS.toString(), String.valueOf(reporter.eventData.viewedTime));
            } catch (JSONException e) {
                e.printStackTrace();
                new StringBuilder("Fail to post PlayerLoadingFailure message - ").append(e.toString());
            }
            // This runs after the catch, so the builder is posted even when a put failed.
            reporter.post(builder);
            reporter.lastEventTime = now;
        }

        // Example: a first tick with elapsed 60003 ms makes the total 60003, so the 5, 10, 30 and
        // 60 second events all post in this one call, in that order. The tests are strict, so a
        // total of exactly 60000 leaves the 60 second event for a later update.
        totalViewHours += elapsed;
        if (!reported5s && totalViewHours > 5 * 1000) {
            reported5s = true;
            reporter.postEffectiveView(now, timestampLabel, 5 * 1000);
        }
        if (!reported10s && totalViewHours > 10 * 1000) {
            reported10s = true;
            reporter.postEffectiveView(now, timestampLabel, 10 * 1000);
        }
        if (!reported30s && totalViewHours > 30 * 1000) {
            reported30s = true;
            reporter.postEffectiveView(now, timestampLabel, 30 * 1000);
        }
        if (!reported60s && totalViewHours > 60 * 1000) {
            reported60s = true;
            reporter.postEffectiveView(now, timestampLabel, 60 * 1000);
        }

        // The next interval starts here, whether or not the event was posted.
        lastTime = now;

        new StringBuilder("Viewhour task is running : Total viewhour =  ").append(String.valueOf(totalViewHours))
                .append(" elapsed time = ").append(String.valueOf(elapsed));
    }

    /**
     * Flushes the partial interval only if active was set; a second call posts nothing because
     * active is then false.
     */
    final public void stop() {
        if(active) {
            active = false;
            update();
        }
        active = false;
    }

    /**
     * Ends the timer thread, for a tracker whose owner is done with it.
     */
    final public void release() {
        // The interrupt cuts the up-to-one-minute sleep short, so the loop sees running false and
        // exits.
        running = false;
        timerThread.interrupt();
    }

}
