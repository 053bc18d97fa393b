/*
 * Times player buffering by kind (initial, normal, seek) and reports it through the session's
 * reporter. startBuffering and stopBuffering post start and end playback events and raise or clear
 * the buffering flag. While the flag is set, a background thread wakes every 5 seconds and calls
 * updateBuffering. That call posts the time since the previous flush as a buffering event and adds
 * it to a running total for that kind. stopBuffering flushes the last partial interval. The mode
 * and totals are static, and the thread takes the same tracker monitor as the synchronized methods
 * before it flushes, while release ends the thread.
 */
package com.caltelix.player.state;

import com.caltelix.player.base.PlayerTracker;
import com.caltelix.player.message.EventBuilder;
import com.caltelix.player.message.EventData;
import com.caltelix.player.message.PlaybackTracker;

import org.json.JSONException;

public final class BufferingTracker {

    private LogTag        tag = LogTag.create("VMTX." + this.getClass().getSimpleName() + ":");
    private PlayerTracker session;
    private PlaybackTracker reporter;
    /**
     * Milliseconds between flushes while buffering, so each mid-episode event covers about 5000
     * ms.
     */
    private final long    checkInterval            = 5000;
    private Thread        handlerThread;
    /**
     * The polling thread reads this on each loop pass; it is volatile so that release can clear it
     * without locking.
     */
    volatile boolean      running;
    /**
     * True between startBuffering and stopBuffering; the thread flushes only while it is set.
     */
    public  volatile boolean buffering;
    /**
     * Start of the interval not yet reported; startBuffering resets it, and so does every flush.
     */
    private long          lastTime                 = Platform.getInstance().getTimeMillis();
    /**
     * The three totals are static, so all instances share them, and each constructor sets them
     * back to zero. stopBuffering never clears them, so they sum over every episode since
     * construction.
     */
    private static long   totalBufferingTime       = 0L;
    private static long   totalSeekBufferingTime   = 0L;
    private static long   totalInitialBufferingTime= 0L;
    /**
     * Mode of the current or most recent episode, one of the BufferingMode codes.
     */
    private static int    bufferingMode            = BufferingMode.NONE;

    public BufferingTracker(PlayerTracker session) {
        totalBufferingTime = 0L;
        totalSeekBufferingTime = 0L;
        totalInitialBufferingTime = 0L;
        running = false;
        bufferingMode = BufferingMode.NONE;
        this.session = session;
        // The reporter reference is read once here, so events go to whichever reporter the session
        // held at construction.
        this.reporter = session.reporter;

        // The loop sleeps first, so the first flush comes one interval after construction. An
        // interrupt skips that tick only, and the loop keeps going until release clears running.
        handlerThread = new Thread(new Runnable() {
            public final void run() {
                while(running) {
                    try {
                        Thread.sleep(checkInterval);
                        // Taking the tracker's lock and rechecking buffering inside it keeps a
                        // tick from flushing after stopBuffering has already posted the final
                        // interval.
                        synchronized (BufferingTracker.this) {
                            if (buffering) updateBuffering();
                        }
                    } catch(InterruptedException e) {
                        new StringBuilder("Buffering handler thread exception : ").append(e.getMessage());
                    }
                }
            }
        });

        //start the buffering handler thread
        running = true;
        // Cleared before the thread starts, so ticks flush nothing until startBuffering is called.
        buffering = false;
        handlerThread.start();
    }

    /**
     * Ends the polling thread, for a tracker whose owner is done with it.
     */
    public final void release() {
        // Clearing running first and then interrupting cuts the sleep short, so the loop sees
        // running false and exits instead of waiting out the interval.
        running = false;
        handlerThread.interrupt();
    }

    /**
     * Int codes passed to startBuffering and kept in bufferingMode; NONE (1) has no start, end or
     * flush event in the switches.
     */
    public static final class BufferingMode {
        public final static int NONE             = 1;
        public final static int INITIAL_BUFFERING= 2;
        public final static int BUFFERING        = 3;
        public final static int SEEK_BUFFERING   = 4;
    }

    /**
     * Update buffering counter.
     * Each case handle different buffering type such as initial, normal, long, seek buffering case.
     */
     final synchronized void updateBuffering() {
         long now = Platform.getInstance().getTimeMillis();
         // For a normal 5-second tick, elapsed is about 5000 ms.
         long elapsed = Long.valueOf(now - lastTime).intValue();

         // A mode without a case here, such as NONE, posts nothing, and lastTime still moves to
         // now.
         switch(bufferingMode) {
             case BufferingMode.BUFFERING:
                 totalBufferingTime += elapsed;

                 // The test uses the total over the tracker's life, not this episode. Once it
                 // reaches 420000 ms (7 minutes), for example from the 84th five-second flush on
                 // (84 × 5000 = 420000), every flush is posted as LONG_BUFFERING instead of
                 // BUFFERING.
                 if(totalBufferingTime >= 7 * 60 * 1000) {
                     String timestampLabel = session.getTimestampLabel();
                     // The event is built and posted only when both reporter checks pass. The
                     // total above is added either way, and lastTime still moves on below, so a
                     // rejected interval is not sent again later.
                     if (reporter.eventData.checkRequiredFields() && reporter.validateTime(now, elapsed)) {
                         reporter.refreshSession(now);
                         EventBuilder builder = new EventBuilder(reporter.eventData);
                         EventData data = reporter.eventData;
                         // These fields are written into the reporter's shared eventData before
                         // the body puts below read them back.
                         data.eventTime = now;
                         data.eventType = EventData.EventType.LONG_BUFFERING;
                         data.symbolicPosition = timestampLabel;
                         // The long-buffering duration is this flush's interval, not the 7-minute
                         // total.
                         data.longBufferingTime = elapsed;
                         try {
                             builder.addHeader().addSession().addDevice().addContent().getBody()
                                     .put(EventData.ParamKey.SYMBOLIC_POSITION.toString(), String.valueOf(reporter.eventData.symbolicPosition))
                                     .put(EventData.ParamKey.BITRATE.toString(), String.valueOf(reporter.eventData.bitrate))
                                     .put(EventData.ParamKey.RESOLUTION.toString(), reporter.eventData.resolution)
                                     .put(EventData.ParamKey.LONG_BUFFERING_TIME.toString(), reporter.eventData.longBufferingTime);
                         } catch (JSONException e) {
                             e.printStackTrace();
                             new StringBuilder("Fail to post Longbuffering message - ").append(e.toString());
                         }
                         // This runs after the catch, so the builder is posted even when a put
                         // failed.
                         reporter.post(builder);
                         // Marks this flush as the reporter's latest event time.
                         reporter.lastEventTime = now;
                     }
                 } else {
                     String timestampLabel = session.getTimestampLabel();
                     if (reporter.eventData.checkRequiredFields() && reporter.validateTime(now, elapsed)) {
                         reporter.refreshSession(now);
                         EventBuilder builder = new EventBuilder(reporter.eventData);
                         EventData data = reporter.eventData;
                         data.eventTime = now;
                         data.eventType = EventData.EventType.BUFFERING;
                         data.symbolicPosition = timestampLabel;
                         data.bufferingTime = elapsed;
                         try {
                             builder.addHeader().addSession().addDevice().addContent().getBody()
                                     .put(EventData.ParamKey.SYMBOLIC_POSITION.toString(), String.valueOf(reporter.eventData.symbolicPosition))
                                     .put(EventData.ParamKey.BITRATE.toString(), String.valueOf(reporter.eventData.bitrate))
                                     .put(EventData.ParamKey.RESOLUTION.toString(), reporter.eventData.resolution)
                                     .put(EventData.ParamKey.BUFFERING_TIME.toString(), String.valueOf(reporter.eventData.bufferingTime));
                         } catch (JSONException e) {
                             e.printStackTrace();
                             new StringBuilder("Fail to post Seekbuffering message - ").append(e.toString());
                         }
                         reporter.post(builder);
                         reporter.lastEventTime = now;
                     }
                 }
                 break;

         case BufferingMode.SEEK_BUFFERING: {
             // Seek time goes to its own total and has no long-buffering variant.
             totalSeekBufferingTime += elapsed;
             String timestampLabel = session.getTimestampLabel();
             if (reporter.eventData.checkRequiredFields() && reporter.validateTime(now, elapsed)) {
                 reporter.refreshSession(now);
                 EventBuilder builder = new EventBuilder(reporter.eventData);
                 EventData data = reporter.eventData;
                 data.eventTime = now;
                 data.symbolicPosition = timestampLabel;
                 data.eventType = EventData.EventType.SEEK_BUFFERING;
                 data.seekBufferingTime = elapsed;
                 try {
                     builder.addHeader().addSession().addDevice().addContent().getBody()
                             .put(EventData.ParamKey.SYMBOLIC_POSITION.toString(), String.valueOf(reporter.eventData.symbolicPosition))
                             .put(EventData.ParamKey.BITRATE.toString(), String.valueOf(reporter.eventData.bitrate))
                             .put(EventData.ParamKey.RESOLUTION.toString(), reporter.eventData.resolution)
                             .put(EventData.ParamKey.SEEK_BUFFERING_TIME.toString(), reporter.eventData.seekBufferingTime);
                 } catch (JSONException e) {
                     e.printStackTrace();
                     new StringBuilder("Fail to post Seekbuffering message - ").append(e.toString());
                 }
                 reporter.post(builder);
                 reporter.lastEventTime = now;
             }
             break;
         }

         case BufferingMode.INITIAL_BUFFERING: {
             totalInitialBufferingTime += elapsed;
             // The initial-buffering body carries only its duration, with no position, bitrate or
             // resolution, and this case never reads the timestamp label.
             if (reporter.eventData.checkRequiredFields() && reporter.validateTime(now, elapsed)) {
                 reporter.refreshSession(now);
                 EventBuilder builder = new EventBuilder(reporter.eventData);
                 EventData data = reporter.eventData;
                 data.eventTime = now;
                 data.eventType = EventData.EventType.INITIAL_BUFFERING;
                 data.initialBufferingTime = elapsed;
                 try {
                     builder.addHeader().addSession().addDevice().addContent().getBody()
                             .put(EventData.ParamKey.INITIAL_BUFFERING_TIME.toString(), String.valueOf(reporter.eventData.initialBufferingTime));
                 } catch (JSONException e) {
                     e.printStackTrace();
                     new StringBuilder("Fail to post InitialBuffering message - ").append(e.toString());
                 }
                 reporter.post(builder);
                 reporter.lastEventTime = now;
             }
             break;
         }

         }
         // Runs for every mode and outcome, so the next flush measures only the time after this
         // one.
         lastTime = now;
     }

    /**
     * Start buffering timer
     */
     public final synchronized void startBuffering(int buffering) {
         // Not yet buffering: record the mode and post its start event.
         if(!this.buffering) {
             bufferingMode = buffering;
             reportBufferingStart(buffering);
         }
         else {
             // Already buffering in another mode: stopBuffering first posts the old mode's end
             // event and flushes its last interval, still under the old mode because bufferingMode
             // has not changed yet, and then the new start is posted. The same mode posts nothing.
             if(buffering != bufferingMode) {
                 stopBuffering();
                 reportBufferingStart(buffering);
             }
         }
         // Resetting lastTime makes the episode's first flush count from the start event, and a
         // repeated same-mode call restarts the interval from now.
         lastTime = Platform.getInstance().getTimeMillis();
         bufferingMode = buffering;
         this.buffering = true;
     }

      /**
       * Report the start of each buffering type
       */
      private void reportBufferingStart(int buffering) {
          // NONE or any other code without a case posts no start event, though startBuffering
          // still sets buffering true.
          switch(buffering) {
              case BufferingMode.BUFFERING:
                  reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.BUFFERING_START, session.getTimestampLabel());
                  break;

          case BufferingMode.SEEK_BUFFERING:
              reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.SEEK_BUFFERING_START, session.getTimestampLabel());
              break;

          case BufferingMode.INITIAL_BUFFERING:
              reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.INITIAL_BUFFERING_START, session.getTimestampLabel());
              break;
          }

      }


    /**
     * Posts the end event for the current mode, then flushes the time since the last flush; when
     * not buffering it posts nothing.
     */
    public final synchronized void stopBuffering() {
        if(buffering) {
            // Cleared first so a tick waiting on the lock skips its flush; updateBuffering does
            // not check the flag, so the final flush below still runs.
            buffering = false;
            switch(bufferingMode) {
                case BufferingMode.BUFFERING:
                    reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.BUFFERING_END, session.getTimestampLabel());
                    break;
                case BufferingMode.SEEK_BUFFERING:
                    reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.SEEK_BUFFERING_END, session.getTimestampLabel());
                    break;

                case BufferingMode.INITIAL_BUFFERING:
                    reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.INITIAL_BUFFERING_END, session.getTimestampLabel());
                    break;
            }

            // report the remaining buffering time
            updateBuffering();
        }
        buffering = false;

    }
}
