/*
 * Binds a vector of EPG items to list rows of two kinds: plain bold TextView headers for
 * DateHeaderItem entries, and program rows built in code whose child views are kept in a
 * ProgramViews tag for reuse. Each bind reads the shared display state (showTitles, showArtwork,
 * expanded, current, onAirItems, ndvrBufferSize), so callers set those fields and then let a
 * redraw pick them up. start begins a loop on the adapter's Handler that redraws every minute
 * until stop or release removes it. Dimming is worked out at bind time against the clock, and the
 * minute loop is what keeps it up to date.
 */
package com.eldelin.fuugo.coremobile.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.items.DateHeaderItem;
import com.eldelin.fuugo.coremobile.ui.items.PlaceholderProgramItem;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.utils.TimeFormat;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Vector;

/**
 * Program rows of an EPG: day headers, and programs with start time, title and (expanded) their
 * description, optionally with artwork. The current and on-air programs are shown activated; past
 * programs are dimmed unless the clickable EPG is on and they lie within the channel's nDVR
 * buffer. While started, the rows are redrawn every minute.
 */
public class EpgAdapter extends VectorAdapter<Item> {
    /**
     * Static, so enabling it affects every EpgAdapter in the process; nothing in this class sets
     * it back to false.
     */
    private static boolean clickableEpg = false;

    public boolean showTitles = true;
    public boolean showArtwork = false;
    public boolean expanded = false;
    /**
     * Matched with contains, which goes through the items' equals, unlike current, which is
     * matched by identity.
     */
    public Vector<Item> onAirItems = new Vector<Item>();
    public Channel channel = null;
    /** How far back, in ms, past programs of the channel can still be played. */
    public int ndvrBufferSize = 0;
    private final Context context;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, and
     * refreshTask runs on that thread.
     */
    private final Handler handler = new Handler();
    private ScheduledItem current = null;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
            // Reposting from inside run keeps the loop going. Because start also delays, the first
            // redraw comes a minute after start, not at once.
            handler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    public EpgAdapter(Context context) {
        this.context = context;
    }

    public static void enableClickableEpg() {
        clickableEpg = true;
    }

    /**
     * The vectors are replaced rather than emptied, so a vector earlier passed to setItems keeps
     * its contents.
     */
    public void clear() {
        items = new Vector<Item>();
        onAirItems = new Vector<Item>();
        current = null;
        notifyDataSetChanged();
    }

    public void setCurrent(ScheduledItem item) {
        // No redraw is requested here, so the new activation shows at the next
        // notifyDataSetChanged, at the latest on the minute refresh while started.
        current = item;
    }

    public void start() {
        // Removing a pending run first means repeated start calls keep a single loop instead of
        // stacking several.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, DateUtils.MINUTE_IN_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(refreshTask);
    }

    public void release() {
        stop();
        clear();
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with getItemViewType: 0 for headers and 1 for programs, so the list recycles
        // each row only into a row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof DateHeaderItem ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Day headers take no clicks or selection; only program rows are enabled.
        return !(items.get(position) instanceof DateHeaderItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        if (item instanceof DateHeaderItem) {
            // A recycled header is reused only if it is a TextView; its text, typeface and padding
            // (raw pixels) are set again on every bind.
            TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            header.setText(item.getMetadata(Item.MetadataKey.TITLE));
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setPadding(8, 16, 8, 8);
            return header;
        }
        ProgramViews views;
        // Only a view tagged with ProgramViews is reused; anything else gets a fresh program row.
        if (convertView != null && convertView.getTag() instanceof ProgramViews) {
            views = (ProgramViews) convertView.getTag();
        } else {
            views = new ProgramViews(context);
        }
        // Rows that are not ScheduledItems, or have no start time, show an empty time rather than
        // a stale one from a reused view.
        String start = item instanceof ScheduledItem && ((ScheduledItem) item).getStartTime() != null
                ? TimeFormat.formatTime(((ScheduledItem) item).getStartTime()) : "";
        views.time.setText(start);
        views.title.setText(item.getMetadata(Item.MetadataKey.TITLE));
        views.title.setVisibility(showTitles ? View.VISIBLE : View.GONE);
        views.description.setText(item.getMetadata(Item.MetadataKey.DESCRIPTION));
        views.description.setVisibility(expanded ? View.VISIBLE : View.GONE);
        String imageUrl = item.getImageUrl(Item.ImageType.THUMBNAIL);
        if (showArtwork && imageUrl != null && !imageUrl.isEmpty()) {
            views.image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(imageUrl).error(R.drawable.default_background).into(views.image);
        } else {
            // a reused cell drops its earlier image; with artwork on, the slot keeps the grid's rows even
            Picasso.with(context).cancelRequest(views.image);
            views.image.setVisibility(showArtwork ? View.INVISIBLE : View.GONE);
        }
        // a grid's empty cell keeps its place unseen
        views.root.setVisibility(item instanceof PlaceholderProgramItem ? View.INVISIBLE : View.VISIBLE);
        // A row is activated if it is the exact current instance or equals one of the on-air
        // items.
        views.root.setActivated(item == current || onAirItems.contains(item));
        // Unreachable programs are drawn at half opacity; reachable ones are restored to full,
        // because a reused row may still carry 0.5.
        views.root.setAlpha(isReachable(item) ? 1f : 0.5f);
        return views.root;
    }

    /** A program not yet over, or a past one within the nDVR buffer when the EPG is clickable. */
    private boolean isReachable(Item item) {
        // Items without an end time, including headers and placeholders, count as reachable and
        // are never dimmed.
        if (!(item instanceof ScheduledItem) || ((ScheduledItem) item).getEndTime() == null) {
            return true;
        }
        ScheduledItem program = (ScheduledItem) item;
        long now = new Date().getTime();
        // A program that has not yet ended stays reachable. For example, one ending at 20:00 is
        // still bright at 19:59.
        if (program.getEndTime().getTime() > now) {
            return true;
        }
        // The buffer is measured from the program's start. For example, with a buffer of 3,600,000
        // ms (one hour) and the clickable EPG on, a program that started 50 minutes ago and has
        // ended is bright, while one that started 70 minutes ago is dimmed.
        return clickableEpg && program.getStartTime() != null
                && now - program.getStartTime().getTime() <= ndvrBufferSize;
    }

    /**
     * Holds a program row's views so that getView does not rebuild the layout on every bind.
     */
    private static final class ProgramViews {
        final LinearLayout root;
        final ImageView image;
        final TextView time;
        final TextView title;
        final TextView description;

        /** Artwork of a fixed size beside the time, title and description: the grid's rows all have one height. */
        ProgramViews(Context context) {
            Resources res = context.getResources();
            int spacer = res.getDimensionPixelSize(R.dimen.spacer_small);
            root = new LinearLayout(context);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(spacer, spacer, spacer, spacer);
            root.setBackgroundResource(R.drawable.selector_epg);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams imageSize = new LinearLayout.LayoutParams(res.getDimensionPixelSize(R.dimen.epg_program_image_width),
                    res.getDimensionPixelSize(R.dimen.epg_program_image_height));
            imageSize.rightMargin = spacer;
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            time = new TextView(context);
            time.setSingleLine();
            title = new TextView(context);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            description = new TextView(context);
            root.addView(image, imageSize);
            root.addView(texts);
            texts.addView(time);
            texts.addView(title);
            texts.addView(description);
            // The tag is what getView checks to tell that a recycled view is a program row.
            root.setTag(this);
        }
    }
}
