package com.eldelin.fuugo.coremobile.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * One text row per name (a country or genre). The selected name is shown activated and in the
 * activation text color; every row gets the background selector.
 */
public class MediaItemAdapter extends BaseAdapter {
    public int activationTextColor = 0;
    public int backgroundSelector = 0;
    private final Context context;
    private Vector<String> items = new Vector<String>();
    private String selectedItem = null;

    public MediaItemAdapter(Context context) {
        this.context = context;
    }

    public void setItems(Vector<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedItem(String item) {
        this.selectedItem = item;
        notifyDataSetChanged();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        if (convertView == null) {
            view.setPadding(16, 12, 16, 12);
            view.setSingleLine(true);
        }
        String name = items.get(position);
        boolean selected = name.equals(selectedItem);
        view.setText(name);
        view.setBackgroundResource(backgroundSelector);
        view.setActivated(selected);
        if (selected && activationTextColor != 0) {
            view.setTextColor(activationTextColor);
        } else {
            view.setTextColor(0xffffffff);
        }
        return view;
    }
}
