package com.eldelin.fuugo.coremobile.ui;

/**
 * Asked for more items when a list or gallery reaches its end.
 */
public interface LoadMoreListener {
    void onLoadMore();
}
