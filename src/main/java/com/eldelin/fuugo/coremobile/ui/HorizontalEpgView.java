/*
 * Shows a programme guide grid for one two-hour page: a column of channel headers, one row of
 * programs per visible channel, and a header of four 30-minute slots. Nothing is built until the
 * first global layout. At that point one callback sizes the header rows from the navigation view's
 * height. A second callback builds today's twelve pages, labels the first viewportSize items, asks
 * each channel to load, and draws the rows, programs, slot labels and now marker for the page
 * holding the current time. Program lists arrive later through onItemChanged, which redraws only
 * that channel's row, while the animation listener classes use the public fields and
 * package-private methods to rebuild the grid after scrolling or paging.
 */
package com.eldelin.fuugo.coremobile.ui;

import com.eldelin.fuugo.coremobile.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.BuildConfig;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A LinearLayout whose children come from XML: onFinishInflate looks up the pager, channels,
 * navigation, pager root, selected day and time slot indicator by id, so the inflated layout must
 * supply all of them or the casts and calls there fail.
 */
@Deprecated
public class HorizontalEpgView extends LinearLayout implements ItemObserver {
    /**
     * Number of channel rows shown at once; it sets how many header views are inflated and is the
     * divisor for the row height.
     */
    public int viewportSize = 8;
    private int rowHeight;
    /**
     * mediaItems holds every item the grid can show; viewportItems holds the contiguous slice
     * currently drawn, in the same order as the header views and the pager rows.
     */
    public Vector<Item> viewportItems = new Vector<Item>(),
            mediaItems = new Vector<Item>();
    /**
     * Item whose row gets focus back after a redraw; the first layout sets it to the first visible
     * item only if nothing has set it earlier.
     */
    public Item focusedItem = null;
    /**
     * Loader that requestLoad asks whether it holds a property for a channel, and clears that
     * property if so.
     */
    public PlaybackObserver loader = new BackgroundLoader();
    // EPG Specific GUI Members
    public ViewGroup pager;
    public LinearLayout channels;
    public ViewGroup timeSlotIndicator;
    /**
     * Page whose programs are drawn; it is set at first layout and read by onItemChanged and the
     * animation listeners, so they need it to be non-null.
     */
    public Page currentPage;
    /**
     * Today's twelve two-hour pages, swapped in whole at first layout and empty until then.
     */
    public Vector<Page> pages = new Vector<HorizontalEpgView.Page>();
    /**
     * Cleared by the scroll header listeners when their animation ends.
     */
    public boolean loading = false;
    MediaItemFocusListener focusListener;
    View timeIndicator;
    private View pagerRoot;
    private TextView selectedDay;
    private GeometryListener geometryListener;

    public HorizontalEpgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only finds views and registers two layout callbacks; the grid is built inside those
     * callbacks because view sizes are known only after layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = (ViewGroup) findViewById(R.id.pager);
        timeIndicator = findViewById(R.id.time_indicator);
        channels = (LinearLayout) findViewById(R.id.channels);
        final View navigation = findViewById(R.id.horizontal_epg_navigation);
        ViewTreeObserver vto = navigation.getViewTreeObserver();
        // Each callback removes itself first, so the headers and pages are built once and not
        // again on every later layout pass.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public final void onGlobalLayout() {
                    // Below API 16 only the older-named removal method exists, hence the version
                    // check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        navigation.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        navigation.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Each row loses 4 pixels to its 2-pixel top and bottom margins; for example,
                    // a 420-pixel navigation height with 8 rows gives (420 - 32) / 8 = 48 by
                    // integer division.
                    rowHeight = (navigation.getMeasuredHeight() - viewportSize * 4) / viewportSize;
                    if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                            "createChannelList() - nro of views: " + viewportSize + ", row height: " + rowHeight);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    // One params object is shared by all header views, so they all get the same
                    // height and margins.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
                    params.topMargin = 2;
                    params.bottomMargin = 2;
                    // Header views are inflated empty; the pager callback fills in their text.
                    for (int i = 0; i < viewportSize; i++) {
                        TextView letter = (TextView) inflater.inflate(R.layout.text_epg_date_indicator,
                                null);
                        letter.setLayoutParams(params);
                        letter.setBackgroundResource(R.drawable.selector_epg);
                        letter.setPadding(2, 0, 2, 0);
                        channels.addView(letter);
                    }
                }
            });
        }
        pagerRoot = findViewById(R.id.pager_root);
        vto = pagerRoot.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public final void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        pagerRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        pagerRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // timeSlotIndicator is looked up at the end of onFinishInflate, which is
                    // before this callback can run.
                    timeSlotIndicator.setX(pagerRoot.getX());
                    int pageWidth = pagerRoot.getMeasuredWidth();

                    // The day from midnight on is split into 12 pages of four 30-minute slots
                    Vector<Page> pages = new Vector<HorizontalEpgView.Page>();
                    // Midnight today, in the default time zone, is the start of the first page.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    
                    if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "createPages() - " + calendar.getTime());

                    for (int i = 0; i < 12; i++) {
                        Page page = new Page();
                        pages.add(page);
                        for (int j = 0; j < 4; j++) {
                            Date previous = calendar.getTime();
                            calendar.add(Calendar.MINUTE, 30);
                            Date next = calendar.getTime();
                            // The first page gets 00:00:00-00:29:59, 00:30:00-00:59:59,
                            // 01:00:00-01:29:59 and 01:30:00-01:59:59; twelve such pages cover the
                            // 24 hours.
                            Calendar boundary = Calendar.getInstance();
                            boundary.setTime(next);
                            // A slot ends one second before the next one starts
                            boundary.add(Calendar.SECOND, -1);
                            TimeSlot slot = new TimeSlot(previous, boundary.getTime());
                            page.slots.add(slot);
                        }
                    }
                    // Page bounds come from the first slot's start and the last slot's end, so
                    // they are set only after all slots exist; the first page spans 00:00:00 to
                    // 01:59:59.
                    for (Page page : pages) {
                        page.start = page.slots.firstElement().start;
                        page.end = page.slots.lastElement().end;
                        page.print();
                    }
                    // The list is swapped in only once it is complete, so readers never see a
                    // half-built list.
                    HorizontalEpgView.this.pages = pages;

                    // Rows are filled here only if setMediaItems was called before the first
                    // layout, because this callback does not run again.
                    if (!mediaItems.isEmpty()) {
                        int selectedPosition = 0;
                        int itemCount = mediaItems.size();
                        // lastPosition = min(viewportSize, size), and the subList end is
                        // exclusive. With 20 items and 8 rows this shows items 0 to 7; with 5
                        // items it shows items 0 to 4.
                        int lastPosition = viewportSize > itemCount ? itemCount : viewportSize;
                        viewportItems.removeAllElements();
                        viewportItems.addAll(mediaItems
                                .subList(selectedPosition, lastPosition));
                        for (Item item : viewportItems) {
                            if (focusedItem == null) {
                                focusedItem = item;
                            }
                            // indexOf finds the first equal item, so each header matches its
                            // item's position while the items are distinct; a missing header view
                            // fails the instanceof test, and that item is then neither labelled
                            // nor loaded here.
                            View programNumberAndTitle = channels.getChildAt(viewportItems
                                    .indexOf(item));
                            if (programNumberAndTitle instanceof TextView) {
                                TextView view = (TextView) programNumberAndTitle;
                                String number = item.getMetadata(MetadataKey.LOGICAL_NUMBER);
                                StringBuffer s = new StringBuffer();
                                s.append(number);
                                // Pad the logical number to four characters
                                for (int j = 0; j < 4; j++) {
                                    // Only indexes at or past the number's length add a space, so
                                    // "7" gets three spaces and "1234" none; a separating space
                                    // follows either way.
                                    if (j > number.length() - 1) {
                                        s.append(" ");
                                    }
                                }
                                s.append(" ").append(item.getMetadata(MetadataKey.TITLE));
                                view.setText(s.toString());
                                // Expands the channel so its programs arrive later
                                // through onItemChanged.
                                requestLoad(item);
                            }
                        }
                        // The order matters: rows need viewportItems, programs need rows tagged
                        // with their items, and both indicators need currentPage.
                        currentPage = findPageForNow();
                        createRows();
                        fillPrograms(currentPage);
                        updateTimeSlotIndicator(currentPage);
                        positionTimeIndicator();
                    }
                }
            });
        }

        selectedDay = (TextView) findViewById(R.id.horizontal_epg_selected_day);
        selectedDay.setText(TimeFormat.formatDate(new Date()));

        timeSlotIndicator = (ViewGroup) findViewById(R.id.horizontal_epg_time_slot_indicator);
    }

    public void setGeometryListener(GeometryListener geometryListener) {
        this.geometryListener = geometryListener;
    }

    /**
     * The listener receives focus and click events from program views; it may be null, and every
     * call site checks for that.
     */
    public void setMediaItemFocusListener(MediaItemFocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Keeps the given vector itself, so later changes to it are seen by the grid and by the scroll
     * listeners; it must be set before first layout for the initial rows to appear.
     */
    public void setMediaItems(Vector<Item> medias) {
        this.mediaItems = medias;
        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... viewport: " + viewportSize);
        for (Item item : mediaItems) {
            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... " + item);
        }
    }

    /**
     * Returns the first page with start < now < end, both strict; when none matches, as at the
     * exact start of a page, the first page is returned, so pages must not be empty.
     */
    final Page findPageForNow() {
        Date now = new Date();
        Page selection = null;
        for (Page page : pages) {
            if (now.after(page.start) && now.before(page.end)) {
                if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "findPageForPresentTime() - " + page);
                return page;
            }
        }
        if (selection == null) {
            selection = pages.firstElement();
        }
        return selection;
    }

    /**
     * Rebuilds one empty row per viewport item and tags each row with its item, so fillPrograms
     * and onItemChanged can find it with findViewWithTag; row height comes from rowHeight, which
     * the navigation callback sets.
     */
    final void createRows() {
        pager.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        for (Item item : viewportItems) {
            ViewGroup programRow = (ViewGroup) inflater.inflate(R.layout.epg_row, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
            params.topMargin = 2;
            params.bottomMargin = 2;
            programRow.setLayoutParams(params);
            programRow.setTag(item);
            pager.addView(programRow);
        }
    }

    /**
     * Expects fresh rows from createRows, because createProgramViews only adds views and never
     * clears a row.
     */
    final void fillPrograms(Page page) {
        for (Item item : viewportItems) {
            ViewGroup programs = (ViewGroup) pager.findViewWithTag(item);
            createProgramViews(item, page, programs);
        }
    }

    /**
     * Draws at most one program view into a Channel's row, or a placeholder when no program
     * overlaps the page; items that are not Channels leave the row empty.
     */
    private void createProgramViews(final Item item, final Page page,
            final ViewGroup programs) {
        if (item instanceof Channel) {
            final Channel channel = (Channel) item;
            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... LiveStream: " + channel);
            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... Page: " + page);
            // Only the first program that falls into the page is taken
            boolean opened = false;
            Vector<Item> candidates = new Vector<Item>();
            for (Item entry : channel.getPrograms()) {
                if (entry instanceof ScheduledItem) {
                    // Four cases are checked in turn: wholly inside the page with inclusive
                    // bounds, covering the whole page, starting before and ending inside, and
                    // starting inside and ending after; a program matching none of them is
                    // skipped, and later matches are only logged.
                    ScheduledItem program = (ScheduledItem) entry;
                    if ((program.getStartTime().compareTo(page.start) == 0 || program.getStartTime()
                            .after(page.start))
                            && (program.getEndTime().compareTo(page.end) == 0 || program
                                    .getEndTime().before(page.end))) {
                        // The opened flag keeps candidates to one program at most.
                        if (!opened) {
                            candidates.add(program);
                            opened = true;
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... added (closed): " + program);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                    + program.getEndTime());
                        }
                    } else if (program.getStartTime().before(page.start)
                            && program.getEndTime().after(page.end)) {
                        if (!opened) {
                            candidates.add(program);
                            opened = true;
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... added (open): " + program);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                    + program.getEndTime());
                        } else {
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                                    "... ERROR - erronous epg! Overlapping Program ignored - "
                                            + entry);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                    + program.getEndTime());
                        }
                    } else if (program.getStartTime().before(page.start)
                            && (program.getEndTime().compareTo(page.end) == 0 || (program
                                    .getEndTime().before(page.end) && program.getEndTime().after(
                                    page.start)))) {
                        if (!opened) {
                            candidates.add(program);
                            opened = true;
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                                    "... added (open start): " + program);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                    + program.getEndTime());
                        } else {
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                                    "... ERROR - erronous epg! Overlapping Program ignored - "
                                            + entry);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                    + program.getEndTime());
                        }
                    } else if ((program.getStartTime().compareTo(page.start) == 0 || (program
                            .getStartTime().after(page.start) && program.getStartTime().before(
                            page.end))) && program.getEndTime().after(page.end)) {
                        if (!opened) {
                            candidates.add(program);
                            opened = true;
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                                    "... added (open end): " + program);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                    + program.getEndTime());
                        } else {
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                                    "... ERROR - erronous epg! Overlapping Program ignored - "
                                            + entry);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                    + program.getEndTime());
                        }
                    } else {
                        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... skipped - " + program);
                        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + program.getStartTime() + " - "
                                + program.getEndTime());
                    }
                }
            }
            if (!candidates.isEmpty()) {
                for (Item i : candidates) {
                    if (i instanceof ScheduledItem) {
                        ScheduledItem programItem = (ScheduledItem) i;
                        TimeFormat.toMinutes(programItem.getDuration());
                        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... ... " + programItem
                                + ", min: "
                                + TimeFormat.toMinutes(programItem.getDuration()));
                    }
                }
                if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                        "... ... viewport width in pixels: " + pagerRoot.getMeasuredWidth());
            }
            // Since candidates holds at most one program, this loop draws a single view.
            if (!candidates.isEmpty()) {
                for (Item i : candidates) {
                    if (i instanceof ScheduledItem) {
                        ScheduledItem programItem = (ScheduledItem) i;

                        int timeSlots = candidates.size();
                        int viewWidthInPixels = pagerRoot.getMeasuredWidth();
                        // Program length in minutes, taken from its duration.
                        int mins = TimeFormat.toMinutes(programItem.getDuration());
                        /**
                         * If the program started before the page start time, the minutes before
                         * the page start are cropped.
                         * 
                         * If the program ends after the page end time, the minutes after the page
                         * end are cropped.
                         */
                        Date segmentStart = page.start;
                        Date segmentEnd = page.end;
                        Date programStart = programItem.getStartTime();
                        Date programEnd = programItem.getEndTime();
                        // A page spans 120 minutes across the viewport width
                        final int TIME_SLOT_DURATION = 120;
                        String caption = "createViewForProgram() - ";
                        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), caption + programItem);
                        // Only one crop is applied: a program that started before the page loses
                        // its earlier minutes, and one that also runs past the page end is then
                        // held to the viewport width by the clamp below.
                        if (programStart.before(segmentStart)) {
                            int minutesFromSegmentStartToProgramStart = TimeFormat.minutesBetween(
                                    programStart, segmentStart);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... this TimeSlot: " + segmentStart);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... Program start time: " + programStart);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... Program end time: " + programEnd);
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... duration: " + mins + " min");
                            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... started "
                                    + minutesFromSegmentStartToProgramStart + " min ago");
                            /*
                             * The program started before the page start time, so only the rest
                             * of its duration is shown
                             */
                            mins -= minutesFromSegmentStartToProgramStart;
                        } else {
                            if (programEnd.after(segmentEnd)) {
                                /*
                                 * the program ends after the segment end, so we need to limit
                                 * the size of the drawing window
                                 */
                                int minutesFromProgramEnd = TimeFormat.minutesBetween(
                                        segmentEnd, programEnd);
                                // For example, a 60-minute program starting 30 minutes before the
                                // page end keeps 30 minutes.
                                mins -= minutesFromProgramEnd;
                            }
                        }
                        /*
                         * Pixel width of the visible part of the program
                         */
                        int width = (int) Math.ceil(((double) viewWidthInPixels / (double) TIME_SLOT_DURATION)
                                * mins);
                        // Width is ceil(viewWidth / 120 × mins): with a 960-pixel viewport each
                        // minute is 8 pixels, so a 45-minute program inside the page gets 360, and
                        // one that began 30 minutes early with 90 minutes total keeps 60 minutes,
                        // or 480 pixels; a 200-minute remainder would give 1600 and is capped at
                        // 960.
                        if (width > pagerRoot.getMeasuredWidth()) {
                            width = pagerRoot.getMeasuredWidth();
                        }

                        float weight = pagerRoot.getMeasuredWidth() - width;
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                width, LayoutParams.MATCH_PARENT);
                        params.leftMargin = 2;
                        params.rightMargin = 2;
                        TextView programView = new TextView(getContext());
                        programView.setLayoutParams(params);
                        programView.setBackgroundResource(R.drawable.selector_epg);
                        programView.setSingleLine(true);
                        programView.setEllipsize(TruncateAt.END);
                        programView.setGravity(Gravity.CENTER);
                        programView.setFocusable(true);
                        programView.setClickable(true);
                        programView.setText(programItem.getMetadata(Item.MetadataKey.TITLE));
                        programView.setTextColor(getResources().getColor(
                                R.color.core_text_primary_color));
                        programView.setPadding(2, 0, 2, 0);
                        // A final copy lets the listeners below capture this program.
                        final ScheduledItem program2 = programItem;
                        // On focus gain the listener gets the channel and this program; on loss
                        // nothing is sent.
                        programView.setOnFocusChangeListener(new OnFocusChangeListener() {
                            @Override
                            public final void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    if (focusListener != null) {
                                        focusListener.onItemFocused(channel, program2);
                                    }
                                }
                            }
                        });
                        programView.setOnClickListener(new OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                if (focusListener != null) {
                                    focusListener.onItemClicked(channel, program2);
                                }
                            }
                        });
                        // shouldShowPreviousPage reads this tag to find the owning channel.
                        programView.setTag(programItem);
                        programs.addView(programView);
                    }
                }
            } else {
                // The placeholder fills the row and has no tag, so shouldShowPreviousPage treats
                // it as a first view; it reports focus with a null program, and the channel is
                // asked to load again.
                TextView empty = new TextView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.leftMargin = 2;
                params.rightMargin = 2;
                empty.setLayoutParams(params);
                empty.setBackgroundResource(R.drawable.selector_epg);
                empty.setSingleLine(true);
                empty.setEllipsize(TruncateAt.END);
                empty.setGravity(Gravity.CENTER);
                empty.setFocusable(true);
                empty.setClickable(true);
                empty.setText("No Program Info");
                empty.setTextColor(getResources().getColor(R.color.core_text_primary_color));
                programs.addView(empty);
                empty.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public final void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            if (focusListener != null) {
                                focusListener.onItemFocused(channel, null);
                            }
                        }
                    }
                });
                requestLoad(channel);
            }
        }
    }

    /**
     * Expands a Channel and, if it is then playable (its programs still to load), clears any
     * property the loader holds for it. Items that are not Channels are ignored.
     */
    private void requestLoad(Item item) {
        if (item instanceof Channel) {
            Channel channel = (Channel) item;
            // setExpanded(true) is undone in onItemChanged when the channel reports back.
            channel.setExpanded(true);
            if (channel.isPlayable()) {
                if (loader.hasProperty(channel)) {
                    loader.clearProperty(channel);
                }
            }
        }
    }

    /**
     * Called when a channel's programs have loaded. It collapses the channel, redraws its row for
     * currentPage if the row is on screen, and then, if the focused item's row itself holds focus,
     * moves focus to that row's first program view. Items that are not Channels are ignored, and
     * success is not read.
     */
    @Override
    public final void onItemChanged(ItemObserver source, final Item item, boolean success) {
        if (item instanceof Channel) {
            Channel channel = (Channel) item;

            channel.setExpanded(false);
            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                    "onLoaded() - " + channel + ", has " + channel.getPrograms().size()
                            + " Programs");
            View v = pager.findViewWithTag(channel);
            if (v instanceof ViewGroup) {
                ViewGroup programs = (ViewGroup) v;
                // The row is cleared first, because createProgramViews only adds views.
                programs.removeAllViews();
                createProgramViews(channel, currentPage, programs);
            } else {
                if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                        "updateProgramGrid() - not in viewport: " + channel);
            }

            if (focusedItem != null) {
                View focused = pager.findViewWithTag(focusedItem);
                if (focused instanceof ViewGroup) {
                    ViewGroup row = (ViewGroup) focused;
                    // Focus moves only when the row view itself holds focus, not when one of its
                    // children does.
                    if (row.isFocused()) {
                        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(),
                                "moveFocusToFirstItem() - " + focusedItem);
                        row.getChildAt(0).requestFocus();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the time header with one label per slot of the page, each showing the slot's start
     * time; equal weights of 1 split the width into four equal parts.
     */
    final void updateTimeSlotIndicator(Page page) {
        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "updateTimeSlotIndicator() - " + page);
        timeSlotIndicator.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        params.topMargin = 2;
        params.bottomMargin = 2;
        for (TimeSlot slot : page.slots) {
            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... " + slot);
            TextView letter = (TextView) inflater
                    .inflate(R.layout.text_epg_date_indicator, null);
            letter.setLayoutParams(params);
            letter.setGravity(Gravity.LEFT);
            letter.setText(TimeFormat.formatTime(slot.start));
            timeSlotIndicator.addView(letter);
        }
    }

    /**
     * Places the now marker at the fraction (now - start) / (end - start) of the viewport width.
     * On a page from 10:00:00 to 11:59:59 at 11:00 the fraction is just over 0.5, so a 960-pixel
     * viewport gives x = 480. Times outside the page give a fraction outside 0 to 1.
     */
    final void positionTimeIndicator() {
        Date now = new Date();
        long durationMillis = currentPage.end.getTime() - currentPage.start.getTime();
        long beforeNow = currentPage.end.getTime() - now.getTime();
        double percentLeft = (double) (((currentPage.end.getTime() - currentPage.start.getTime()) - beforeNow))
                / (double) durationMillis;
        int x = (int) Math.floor(percentLeft * pagerRoot.getMeasuredWidth());
        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... page duration: " + durationMillis + " ("
                + percentLeft + "%)");
        timeIndicator.setX(x);
    }

    /**
     * Only records the item; the slide listeners and onItemChanged use it when they next restore
     * focus.
     */
    public void setFocusToItem(Item item) {
        if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "setFocusToItem() - " + item);
        focusedItem = item;
    }

    /**
     * Returns true only when the current page is not the first and the focused view in the pager
     * is a TextView that either carries no program tag, like the placeholder, or is the first view
     * in its channel's row. pages must already be built.
     */
    public final boolean shouldShowPreviousPage() {
        boolean result = false;
        if (currentPage != pages.firstElement()) {
            View focus = pager.findFocus();
            if (focus instanceof TextView) {
                TextView programView = (TextView) focus;
                if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "shouldShowPreviousPage() - "
                        + programView.getText());
                Object tag = programView.getTag();
                if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... " + tag);
                if (tag instanceof ScheduledItem) {
                    ScheduledItem program = (ScheduledItem) tag;
                    View viewportArea = null;
                    // The owning channel is found by searching every media item's programs, not
                    // only the visible ones, and the first channel containing the program wins.
                    for (Item item : mediaItems) {
                        if (item instanceof Channel) {
                            Channel channel = (Channel) item;
                            if (channel.getPrograms().contains(program)) {
                                viewportArea = pager.findViewWithTag(channel);
                                break;
                            }
                        }
                    }
                    if (viewportArea instanceof ViewGroup) {
                        ViewGroup viewport = (ViewGroup) viewportArea;
                        // A program whose channel row is not in the pager leaves the result false.
                        result = viewport.indexOfChild(focus) == 0;
                    }
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    public interface GeometryListener {

    }

    public interface MediaItemFocusListener {
        void onItemFocused(Item contextItem, Item selectedItem);

        void onItemClicked(Item contextItem, Item selectedItem);
    }

    /**
     * A two-hour span of four TimeSlots; start and end are filled after the slots exist, from the
     * first slot's start and the last slot's end.
     */
    public final static class Page {
        Date start;
        Date end;
        Vector<TimeSlot> slots = new Vector<TimeSlot>();

        Page() {
        }

        @Override
        public final String toString() {
            return "Page@range=" + start + " - " + end;
        }

        final void print() {
            if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "print() - " + this);
            for (TimeSlot slot : slots) {
                if (BuildConfig.DEBUG )Log.d(HorizontalEpgView.class.getSimpleName(), "... " + slot);
            }
        }
    }

    /**
     * A 30-minute span whose end is one second before the next slot's start, as built in the pager
     * layout callback.
     */
    private final static class TimeSlot {
        final Date start;
        final Date end;

        private TimeSlot(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public final String toString() {
            return "TimeSlot@range=" + this.start + " - " + this.end;
        }
    }
}
