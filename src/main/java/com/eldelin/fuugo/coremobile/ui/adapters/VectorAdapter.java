package com.eldelin.fuugo.coremobile.ui.adapters;

import android.widget.BaseAdapter;

import java.util.Vector;

/**
 * Rows over a vector of items; a row's id is its position unless a subclass gives another.
 */
public abstract class VectorAdapter<T> extends BaseAdapter {
    protected Vector<T> items = new Vector<T>();

    public void setItems(Vector<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public Vector<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
