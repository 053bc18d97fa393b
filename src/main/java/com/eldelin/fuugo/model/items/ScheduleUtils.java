/*
 * Static helpers that compare the current wall-clock time with ScheduledItem start and end times.
 * They compute elapsed milliseconds, test whether an item is on air or ended, and search item
 * lists for the slot airing now or at a given date. Every list search skips entries that are not
 * ScheduledItem or that report isDisabled. Each search treats a slot as running from its start,
 * inclusive, to its end, exclusive. getCurrent and getNext build on findCurrentIndex, and
 * countDays measures how many days channel start times span, counted from today.
 */
package com.eldelin.fuugo.model.items;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public final class ScheduleUtils {

    /**
     * One Calendar first yields now, then is reused for the start time. The result is negative
     * before the start. The int cast holds the exact difference only within about 24.8 days.
     */
    public static int getMillisSinceStart(ScheduledItem item) {
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();
        now.setTime(item.getStartTime());
        long startMillis = now.getTimeInMillis();
        return (int) (nowMillis - startMillis);
    }

    /**
     * Negative when the timestamp lies in the future; the same int range as above applies.
     */
    public static int getMillisSince(long timestamp) {
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();
        return (int) (nowMillis - timestamp);
    }

    /**
     * Strictly after the end, so at exactly the end time this is false, and isOnAir is false too.
     */
    public static boolean isEnded(ScheduledItem item) {
        Date now = new Date();
        return (now.compareTo(item.getEndTime()) > 0);
    }

    public static boolean isOnAir(ScheduledItem item) {
        Date now = new Date();
        return (now.compareTo(item.getStartTime()) >= 0 && now.compareTo(item.getEndTime()) < 0);
    }

    /**
     * The same half-open test as isOnAir, applied to raw epoch milliseconds.
     */
    public static boolean isInRange(long start, long end) {
        Date now = new Date();
        long time = now.getTime();
        return (time >= start && time < end);
    }

    /**
     * Returns the index of the first enabled ScheduledItem airing now, or -1 when none is on air
     * or the list is empty.
     */
    public static int findCurrentIndex(Vector<Item> items) {
        Date now = new Date();
        Iterator<Item> i = items.iterator();
        while (i.hasNext()) {
            Item item = i.next();
            if (!(item instanceof ScheduledItem)) {
                continue;
            }
            ScheduledItem scheduledItem = (ScheduledItem) item;
            if (scheduledItem.isDisabled()) {
                continue;
            }
            if (now.compareTo(scheduledItem.getStartTime()) >= 0 && now.compareTo(scheduledItem.getEndTime()) < 0) {
                // indexOf finds the first element equal to this one, so an earlier duplicate's
                // index would be returned.
                return items.indexOf(item);
            }
        }
        return -1;
    }

    public static ScheduledItem getCurrent(Vector<Item> items) {
        int index = findCurrentIndex(items);
        if (index >= 0) {
            return (ScheduledItem) items.get(index);
        } else {
            return null;
        }
    }

    /**
     * The following element is cast without type or disabled checks, so this expects a list
     * holding only ScheduledItems. It returns null when nothing airs or the current item is last.
     */
    public static ScheduledItem getNext(Vector<Item> items) {
        int index = findCurrentIndex(items);
        ScheduledItem result = null;
        if (index >= 0 && index < items.size() - 1) {
            result = (ScheduledItem) items.get(index + 1);
        }
        return result;
    }

    /**
     * Returns how many days are covered, from today up to the latest start date. For example, if
     * today is day 100 and channels start on days 100, 101 and 103, lastDay becomes 3 and the
     * result is 4. Start dates before today give negative offsets and are ignored. An empty list
     * or all-null start times gives 1.
     */
    public static int countDays(Vector<Channel> channels) {
        int firstDay = -1;
        int lastDay = 0;
        Iterator<Channel> i = channels.iterator();
        while (i.hasNext()) {
            Channel channel = i.next();
            Date date = channel.getStartTime();
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                if (firstDay == -1) {
                    // This is read before setTime, so firstDay is today's day of the year, not the
                    // first channel's.
                    firstDay = calendar.get(Calendar.DAY_OF_YEAR);
                }
                calendar.setTime(date);
                int day = calendar.get(Calendar.DAY_OF_YEAR) - firstDay;
                if (day > lastDay) {
                    lastDay = day;
                }
            }
        }
        return lastDay + 1;
    }

    /**
     * Uses the same test as findCurrentIndex but collects every match, keeping list order.
     */
    public static Vector<Item> filterOnAir(Vector<Item> items) {
        Vector<Item> result = new Vector<>();
        Date now = new Date();
        Iterator<Item> i = items.iterator();
        while (i.hasNext()) {
            Item entry = i.next();
            if (!(entry instanceof ScheduledItem)) {
                continue;
            }
            ScheduledItem scheduledItem = (ScheduledItem) entry;
            if (scheduledItem.isDisabled()) {
                continue;
            }
            if (now.compareTo(scheduledItem.getStartTime()) >= 0 && now.compareTo(scheduledItem.getEndTime()) < 0) {
                result.add(scheduledItem);
            }
        }
        return result;
    }

    /**
     * Returns the first enabled ScheduledItem whose start is at or before date and whose end is
     * after it, or null. The variable previous only holds that match.
     */
    public static ScheduledItem findAt(Vector<Item> items, Date date) {
        Iterator<Item> i = items.iterator();
        ScheduledItem previous = null;
        while (i.hasNext()) {
            Item item = i.next();
            if (!(item instanceof ScheduledItem)) {
                continue;
            }
            ScheduledItem scheduledItem = (ScheduledItem) item;
            if (scheduledItem.isDisabled()) {
                continue;
            }
            Date startTime = scheduledItem.getStartTime();
            Date endTime = scheduledItem.getEndTime();
            if (startTime.equals(date) || startTime.before(date)) {
                if (endTime.after(date)) {
                    previous = scheduledItem;
                    break;
                }
            }
        }
        return previous;
    }
}
