package com.eldelin.fuugo.coremobile.ui.items;

import android.os.Handler;

import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

import java.util.Calendar;
import java.util.Vector;

/**
 * Loads the programmes of a page's channels that have none yet from their EPG URL (unless, expanded,
 * they are the background loader's to load), then collects
 * them into the EPG grid: row by row, one cell per grid column, the n-th programme of each
 * channel in row n. Missing cells get placeholders. Programmes starting after the page's last day
 * are left out. The grid is delivered to the listener on the main looper.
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
        Vector<Channel> pending = new Vector<Channel>();
        for (Channel channel : column.items) {
            if (isEligible(channel) && channel.getPrograms().isEmpty() && !channel.isPlayable()) {
                pending.add(channel);
            }
        }
        if (pending.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemsCollected(collect(column));
                }
            });
            return;
        }
        final int[] left = {pending.size()};
        for (final Channel channel : pending) {
            new HttpRequest(channel.getTitle()).execute(new HttpResponse.RequestListener() {
                @Override
                public void onFinished(HttpResponse response, boolean success) {
                    if (success) {
                        for (Item program : MediaItemFactory.parse(response.body).items) {
                            channel.addItem(program);
                        }
                    }
                    if (--left[0] == 0) {
                        listener.onItemsCollected(collect(column));
                    }
                }
            });
        }
    }

    private static Vector<Item> collect(EpgColumn column) {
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

        Vector<Item> grid = new Vector<Item>();
        for (int row = 0; row < rows; row++) {
            for (int c = 0; c < Math.max(column.columnCount, programs.size()); c++) {
                Vector<Item> list = c < programs.size() ? programs.get(c) : null;
                grid.add(list != null && row < list.size() ? list.get(row) : new PlaceholderProgramItem());
            }
        }
        return grid;
    }
}
