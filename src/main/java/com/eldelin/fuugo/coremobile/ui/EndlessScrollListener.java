package com.eldelin.fuugo.coremobile.ui;

import android.widget.AbsListView;

/**
 * Asks its {@link LoadMoreListener} for more items when the last item of the list comes into
 * view. One request is made until the owner clears loadRequested; nothing is asked while
 * enabled is false.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {
    private final AbsListView list;
    private final LoadMoreListener listener;
    public boolean loadRequested = false;
    public boolean enabled = true;

    public EndlessScrollListener(AbsListView list, LoadMoreListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (enabled && !loadRequested && totalItemCount > 0 && view == list
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadRequested = true;
            listener.onLoadMore();
        }
    }
}
