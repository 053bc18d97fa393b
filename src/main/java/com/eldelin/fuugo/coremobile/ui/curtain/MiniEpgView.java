/*
 * Shows the program guide for the current channel in a list, inserting a date header before each
 * new day and marking the program on air. setMediaItem stores the channel and, while the view is
 * active between onShow and onHide, either displays programs already loaded or blanks the list and
 * requests data; loaded channels arrive through onItemChanged once onShow has registered the view
 * with the observer. A handler timer moves the current mark to the next program when it starts,
 * and reaching the end of the list, by the timer or by the endless-scroll helper, calls refreshEpg
 * to request the following day. reloadPending tells onItemChanged that a result is such an extra
 * day, so the scroll position is kept.
 */
package com.eldelin.fuugo.coremobile.ui.curtain;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.EndlessScrollListener;
import com.eldelin.fuugo.coremobile.ui.LoadMoreListener;
import com.eldelin.fuugo.coremobile.ui.adapters.EpgAdapter;
import com.eldelin.fuugo.coremobile.ui.items.DateHeaderItem;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class MiniEpgView extends FrameLayout implements Curtain, ItemObserver {

    public ListView epgList;
    private EpgAdapter epgAdapter;
    /**
     * The same object takes loading requests and listener registration, so onShow and onHide pair
     * addListener with removeListener on it.
     */
    private PlaybackObserver observer = new BackgroundLoader();
    private Channel currentLive;
    /**
     * Every channel passed to setMediaItem is kept here once, so onHide can collapse all of them,
     * not only the current one.
     */
    private Vector<Channel> liveItems = new Vector<Channel>();
    /**
     * Shared by all instances and only handed to the adapter to blank the list while data loads.
     */
    private static final Vector<Item> emptyPrograms = new Vector<Item>();
    /**
     * Created on the thread that builds the view; it runs the next-program timers, at most one
     * pending at a time because each scheduling call removes earlier ones first.
     */
    private Handler handler = new Handler();
    private EndlessScrollListener scrollHelper;
    /**
     * True only between onShow and onHide; while false, setMediaItem just records the channel.
     */
    private boolean active = false;
    /**
     * Set by refreshEpg; the next onItemChanged clears it and keeps the scroll position instead of
     * jumping to the current program.
     */
    private boolean reloadPending = false;

    public MiniEpgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        epgList = (ListView) findViewById(R.id.epg_list);
        epgAdapter = new EpgAdapter(getContext());
        epgAdapter.expanded = true;
        epgList.setAdapter(epgAdapter);
        epgList.setEmptyView(findViewById(R.id.epg_empty_view));

        final LayoutAnimationController controller =
                new LayoutAnimationController(
                        AnimationUtils.loadAnimation(epgList.getContext(), R.anim.fade_in)
                );
        epgList.setLayoutAnimation(controller);

        // Scrolling near the bottom asks for the next day; this class switches the helper's
        // enabled and loadRequested flags to stop or mark those requests.
        scrollHelper = new EndlessScrollListener(epgList, new LoadMoreListener() {
            @Override public void onLoadMore() {
                refreshEpg();
            }
        });

        epgList.setOnScrollListener(scrollHelper);

        epgList.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While a finger is down the parent is told not to intercept, so vertical
                    // drags scroll this list rather than the container around it; returning false
                    // leaves normal list handling in place.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    @Override public final void setMediaItem(final Item newItem) {
        if (newItem instanceof Channel) {
            // The contains check keeps a channel from being tracked twice when it is set again.
            if (!liveItems.contains(newItem)) {
                liveItems.add((Channel) newItem);
            }
            currentLive = (Channel) newItem;
            if (active) {
                currentLive.setExpanded(true);
                scrollHelper.enabled = true;
                // A channel whose start falls on an earlier day of the year than today goes
                // straight to refreshEpg, which asks for the day after its start.
                boolean full = isFull(newItem);
                if (!full) {
                    if (currentLive.needsData()) {
                        // The list is blanked so the previous programs aren't shown while the new
                        // ones load.
                        epgAdapter.setItems(emptyPrograms);
                        loadData();
                    } else {
                        Vector<Item> items = toDisplayList(newItem);
                        setPrograms(items);
                        // scrollTo is true here, so the list jumps to the program on air.
                        refreshSelection(items, true);
                        // Disabling the scroll helper once the last EPG day is shown stops further
                        // load-more requests.
                        if (!hasMorePrograms()) {
                            scrollHelper.enabled = false;
                        }
                    }
                } else {
                    refreshEpg();
                }
            }
        } else {
            new StringBuilder("update() - ERROR - LiveContainer expected, got: ").append(newItem);
        }
    }

    private boolean isFull(Item live) {
        boolean yes = false;
        if (live instanceof Channel) {
            Date start = ((Channel) live).getStartTime();
            if (start != null) {
                Calendar today = Calendar.getInstance();
                Calendar startAt = Calendar.getInstance();
                startAt.setTime(start);
                // Example: today at day of year 120 and a start on day 119 give true; a start
                // later today gives false, and a null start also gives false.
                yes = (today.get(Calendar.DAY_OF_YEAR) > startAt.get(Calendar.DAY_OF_YEAR));
            }
        }
        return yes;
    }

    private void loadData() {
        new StringBuilder("loadData() - ").append(currentLive);
        // The observer's property for the channel is cleared only when the channel still needs
        // data and a property exists; otherwise nothing is sent.
        if (currentLive.needsData()) {
            boolean hasProperty = observer.hasProperty(currentLive);
            if (hasProperty) {
                observer.clearProperty(currentLive);
            }
        }
    }

    @Override
    public final void onItemChanged(ItemObserver observer, Item item, boolean success) {
        new StringBuilder("onLoaded() - ").append(item);
        Vector<Item> items = toDisplayList(item);

        // An extra day requested by refreshEpg clears the pending flag and the helper's
        // loadRequested mark and keeps the scroll position; any other result scrolls to the
        // program on air.
        if (reloadPending) {
            reloadPending = false;
            scrollHelper.loadRequested = false;
            setPrograms(items);
            refreshSelection(items, false);
        } else {
            setPrograms(items);
            refreshSelection(items, true);
        }

        if (!hasMorePrograms()) {
            scrollHelper.enabled = false;
        }
    }

    private boolean hasMorePrograms() {
        // no more programs once the loaded day is the last EPG day
        int epgDays = currentLive.getIntMetadata(Item.MetadataKey.EPG_DAYS, 0);
        int daysNow = TimeFormat.daysBetween(Calendar.getInstance().getTime(), currentLive.getStartTime());
        // Example: with EPG_DAYS 7 this returns false only when daysBetween gives 6; a missing
        // EPG_DAYS defaults to 0, so only a result of -1 would end loading.
        return !(daysNow == epgDays - 1);
    }

    /**
     * Non-container items give an empty list and children that are not ScheduledItem are dropped.
     * Example: programs starting 23:00 on day 10 and 00:30 on day 11 give header for day 10,
     * program, header for day 11, program, since a header is added at each change of day of year
     * from the previous program.
     */
    private static Vector<Item> toDisplayList(Item item) {
        Vector<Item> itemsToDisplay;
        if (item instanceof ItemContainer) {
            Vector<Item> items = ((ItemContainer) item).getItems();
            itemsToDisplay = new Vector<Item>();
            Calendar calendar = Calendar.getInstance();
            int currentDay = -1;
            for (Item scheduledItem : items) {
                if (scheduledItem instanceof ScheduledItem) {
                    calendar.setTime(((ScheduledItem) scheduledItem).getStartTime());
                    // check if we have a new day
                    int nextDay = calendar.get(Calendar.DAY_OF_YEAR);
                    if (currentDay != nextDay) {
                        // add the day header
                        String formattedDate = TimeFormat.formatDate(calendar);
                        itemsToDisplay.add(new DateHeaderItem(formattedDate));
                        currentDay = nextDay;
                    }
                    itemsToDisplay.add(scheduledItem);
                }
            }
        } else {
            itemsToDisplay = new Vector<Item>();
        }
        return itemsToDisplay;
    }

    private void setPrograms(final Vector<Item> items) {
        epgAdapter.channel = currentLive;
        // The nDVR buffer size comes from channel metadata and is 0 when absent.
        epgAdapter.ndvrBufferSize = epgAdapter.channel.getIntMetadata(Item.MetadataKey.NDVR_BUFFER_SIZE, 0);
        epgAdapter.setItems(items);
        // The listener is replaced on each call and captures this vector, so a clicked position
        // indexes the list now shown.
        epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id
            ) {
                if (eventListener != null) {
                    Item item = items.get(position);
                    if (item instanceof ScheduledItem) {
                        // doesn't apply for header items
                        eventListener.onMediaItemSelected(item);
                    }
                }
            }
        });
    }

    private void refreshSelection(Vector<Item> items, boolean scrollTo) {
        // findCurrentIndex gives -1 when no program in the list is current, and then the adapter's
        // current mark is left as it was.
        int currentIndex = ScheduleUtils.findCurrentIndex(items);
        if (currentIndex != -1) {
            Item item = items.get(currentIndex);
            epgAdapter.setCurrent((ScheduledItem) item);
        }
        // We should scroll to the current live position only when we have completely refreshed
        // the view. Not when we've scrolled further down to retrieve more programs.
        if (scrollTo) {
            epgList.setSelection(currentIndex);
        }

        // Scheduling happens on every refresh, scrolled or not, so the current mark keeps
        // advancing.
        scheduleNextRefresh(currentIndex, items);
    }

    private void scheduleNextRefresh(final int currentIndex, final Vector<Item> items) {
        if (items.size() > 0) {
            // When the current program is not the last item a timer fires at the next program's
            // start; otherwise the end of the list was reached and the next day is requested.
            if (currentIndex < items.size() - 1) {
                Item nextItem = items.get(currentIndex +1);
                if (nextItem instanceof DateHeaderItem) {
                    // skip the date header
                    nextItem = items.get(currentIndex + 2);
                }
                if (nextItem instanceof ScheduledItem) {
                    final ScheduledItem next = (ScheduledItem) nextItem;
                    Calendar calendar = Calendar.getInstance();
                    long now = calendar.getTimeInMillis();
                    calendar.setTime(next.getStartTime());
                    // Example: a next program starting 90,000 ms from now gives a delay of 90,000
                    // ms; a start already past gives a negative delay, which the Handler runs as
                    // soon as possible.
                    long update = calendar.getTimeInMillis() - now;
                    new StringBuilder("... next program: ").append(next);
                    new StringBuilder("... starts in: ").append(update).append(" ms")
                            .append(" (").append(TimeFormat.formatDuration(update)).append(")");
                    // Removing pending callbacks first keeps a single timer alive, so repeated
                    // refreshes don't stack updates.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            epgAdapter.setCurrent(next);
                            epgAdapter.notifyDataSetChanged();
                            // The timer chains itself: after marking the next program it schedules
                            // again from the following index with the same vector.
                            scheduleNextRefresh(currentIndex + 1, items);
                        }
                    }, update);
                }
            } else {
                // The helper's loadRequested flag is set before the check, so it is set even when
                // no further day remains and no request is made.
                scrollHelper.loadRequested = true;
                if (hasMorePrograms()) {
                    refreshEpg();
                }
            }
        }
    }

    final void refreshEpg() {
        if (currentLive != null) {
            // Nothing happens without a current channel or when the observer holds no property for
            // it.
            boolean hasProperty = observer.hasProperty(currentLive);
            if (hasProperty) {
                Toast toast = Toast.makeText(
                        getContext(), getResources().getString(R.string.updating), Toast.LENGTH_SHORT
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Flagging the reload first lets onItemChanged treat the answer as an appended
                // day.
                reloadPending = true;
                Calendar calendar = Calendar.getInstance();
                Date startTime = currentLive.getStartTime();
                // The request date is the day after the channel's start, or now when the start is
                // unknown; for example, a start on day 10 requests day 11, and a null start sends
                // the current moment unchanged.
                boolean full = (startTime != null);
                if (startTime == null) {
                    startTime = new Date();
                }
                calendar.setTime(startTime);
                if (full) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                observer.setProperty(currentLive, calendar.getTime());
            }
        }
    }

    @Override public final void onSelected() {
    }

    @Override public final void onShow() {
        // Registering here is what lets onItemChanged receive loaded channels while the curtain is
        // visible.
        active = true;
        observer.addListener(this);
        epgAdapter.start();
    }

    @Override public final void onHide() {
        active = false;
        for (Channel live : liveItems) {
            live.setExpanded(false);
        }
        liveItems.clear();
        currentLive = null;
        epgAdapter.stop();
        // The observer's onStarted is called after the adapter stops and before the listener is
        // removed; pending timers are cancelled last so no update fires while hidden.
        observer.onStarted();
        observer.removeListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override public View getView() {
        return this;
    }

    @Override public void setCurtainEventListener(CurtainEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override public final boolean isFullscreen() {
        return true;
    }

    @Override public final boolean isOverlay() {
        return false;
    }

    @Override public final void onDestroy() {
    }

    @Override
    public final void setVideo(Video mediaInfo) {
    }

    /**
     * Package-private and set through setCurtainEventListener; program clicks are dropped while it
     * is null.
     */
    CurtainEventListener eventListener;

}
