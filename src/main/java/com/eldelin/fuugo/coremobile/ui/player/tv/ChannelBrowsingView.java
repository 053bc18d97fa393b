/*
 * Wraps a single GridView whose cells come from one ChannelAdapter. setData splits the items into
 * rows with buildRows, and Rows.setRows flattens them back into the adapter's list. The adapter is
 * attached to the grid on the first setData after construction or release, and release empties and
 * detaches it. Taps and setFocusToItem both record activeItem. getView highlights that cell only
 * while activationEnabled is true, and that flag starts false.
 */
package com.eldelin.fuugo.coremobile.ui.player.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.ui.adapters.VectorAdapter;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * A grid of channels (logical number and title), filled row by row. A tapped channel goes to the
 * selection listener; the focused channel is shown activated in the activation text color.
 */
public class ChannelBrowsingView extends FrameLayout {
    /**
     * Both the grid's column count and the row splitting in buildRows read this value, so they
     * stay in step; with 1, five channels become five rows of one.
     */
    private static final int COLUMNS = 1;

    public final GridView channelGrid;
    public final ChannelAdapter channelAdapter;
    /** The rows shown in the grid. */
    public final Rows grid = new Rows();
    /** The grid's adapter once data has been set; null before and after release. */
    public ChannelAdapter pageAdapter = null;
    private SectionView.MediaItemSelectionListener listener = null;

    public ChannelBrowsingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        channelAdapter = new ChannelAdapter(context);
        channelGrid = new GridView(context);
        channelGrid.setNumColumns(COLUMNS);
        channelGrid.setFocusable(true);
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's flattened list, the same list Rows.setRows built,
                // so it maps straight to the tapped channel.
                Item item = channelAdapter.getItems().get(position);
                // The channel is marked before the listener hears of it; its highlight appears
                // when the adapter next redraws its cells.
                channelAdapter.activeItem = item;
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });
        addView(channelGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBackgroundSelector(int drawableRes) {
        channelAdapter.backgroundSelector = drawableRes;
    }

    public void setActivationTextColor(int color) {
        channelAdapter.activationTextColor = color;
    }

    public void setMediaItemSelectionListener(SectionView.MediaItemSelectionListener listener) {
        this.listener = listener;
    }

    public void setSection(Section section) {
        setData(section.getItems());
    }

    public void setData(Vector<Item> items) {
        // The rows are replaced before the adapter is attached, so the first attach already sees
        // the new items.
        grid.setRows(buildRows(items));
        // The adapter is attached only while pageAdapter is null; later calls reuse it and just
        // refresh.
        if (pageAdapter == null) {
            pageAdapter = channelAdapter;
            channelGrid.setAdapter(pageAdapter);
        }
        grid.refresh();
    }

    /** Splits the channels into rows of the grid's column count. */
    public Vector<Vector<Item>> buildRows(Vector<Item> items) {
        Vector<Vector<Item>> rows = new Vector<Vector<Item>>();
        // With 3 items and COLUMNS 1, i takes 0, 1 and 2, giving the slices [0,1), [1,2) and
        // [2,3); Math.min keeps the last slice inside the list when the count is not a multiple of
        // COLUMNS.
        for (int i = 0; i < items.size(); i += COLUMNS) {
            // subList is a view over items, so each row is copied into its own Vector.
            rows.add(new Vector<Item>(items.subList(i, Math.min(i + COLUMNS, items.size()))));
        }
        return rows;
    }

    public void setFocusToItem(Item item) {
        if (item == null) {
            return;
        }
        for (int i = 0; i < channelAdapter.getCount(); i++) {
            // Items are matched by id rather than by reference, so an equal channel from another
            // list still finds its cell. The first match wins, and with no match the focus and
            // activeItem stay unchanged.
            if (channelAdapter.getItems().get(i).getId() == item.getId()) {
                channelAdapter.activeItem = channelAdapter.getItems().get(i);
                channelGrid.setSelection(i);
                // The redraw gives the newly active cell its activated state and text color.
                channelAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    public void refresh() {
        grid.refresh();
    }

    public void release() {
        // The adapter is emptied and redrawn before it is detached. pageAdapter is then cleared so
        // that the next setData attaches it again.
        grid.setRows(new Vector<Vector<Item>>());
        grid.refresh();
        channelGrid.setAdapter(null);
        pageAdapter = null;
    }

    /** The grid's rows, flattened into the channel adapter. */
    public final class Rows {
        public void setRows(Vector<Vector<Item>> rows) {
            Vector<Item> items = new Vector<Item>();
            for (Vector<Item> row : rows) {
                items.addAll(row);
            }
            channelAdapter.setItems(items);
        }

        public void refresh() {
            channelAdapter.notifyDataSetChanged();
        }
    }

    /** Channel cells: the logical number and title on the background selector. */
    public static final class ChannelAdapter extends VectorAdapter<Item> {
        /**
         * A cell can show as active only while this is true.
         */
        public boolean activationEnabled = false;
        public int backgroundSelector = 0;
        int activationTextColor = 0;
        /**
         * getView compares this by reference, so it must be an instance taken from the adapter's
         * current list.
         */
        Item activeItem = null;
        private final Context context;

        ChannelAdapter(Context context) {
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled TextView is reused. Every property it shows is set below, so nothing from
            // its earlier position carries over.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            Item item = items.get(position);
            boolean active = activationEnabled && item == activeItem;
            view.setPadding(12, 12, 12, 12);
            view.setText(item.getMetadata(Item.MetadataKey.LOGICAL_NUMBER) + " " + item.getMetadata(Item.MetadataKey.TITLE));
            view.setBackgroundResource(backgroundSelector);
            view.setActivated(active);
            // A color of 0 means none was set, so an active cell then falls back to opaque white
            // like the other cells.
            view.setTextColor(active && activationTextColor != 0 ? activationTextColor : 0xffffffff);
            return view;
        }
    }
}
