package com.eldelin.fuugo.coremobile.ui.items;

import android.os.Handler;

import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduledItem;

import java.util.Calendar;
import java.util.Vector;

/**
 * Collects the programmes of a page's channels into the EPG grid: row by row, one cell per
 * grid column, the n-th programme of each channel in row n. Missing cells get placeholders.
 * Programmes starting after the page's last day are left out. The grid is delivered to the
 * listener on a later turn of the main looper.
 */
public final class EpgLoader {
    private final Handler handler = new Handler();

    public interface Listener {
        void onItemsCollected(Vector<Item> items);
    }

    /** Only channels that carry an EPG get a column. */
    public static boolean isEligible(Channel channel) {
        return channel.hasEpgFlag();
    }

    public void load(final EpgColumn column, final Listener listener) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, Math.max(column.dayCount, 1));

        Vector<Vector<Item>> programs = new Vector<Vector<Item>>();
        int rows = 0;
        for (Channel channel : column.items) {
            Vector<Item> list = new Vector<Item>();
            for (Item program : channel.getPrograms()) {
                if (program instanceof ScheduledItem && ((ScheduledItem) program).getStartTime() != null
                        && ((ScheduledItem) program).getStartTime().before(calendar.getTime())) {
                    list.add(program);
                }
            }
            programs.add(list);
            rows = Math.max(rows, list.size());
        }

        final Vector<Item> grid = new Vector<Item>();
        for (int row = 0; row < rows; row++) {
            for (int c = 0; c < Math.max(column.columnCount, programs.size()); c++) {
                Vector<Item> list = c < programs.size() ? programs.get(c) : null;
                grid.add(list != null && row < list.size() ? list.get(row) : new PlaceholderProgramItem());
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onItemsCollected(grid);
            }
        });
    }
}
