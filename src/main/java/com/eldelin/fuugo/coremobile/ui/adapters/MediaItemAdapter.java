/*
 * Renders a vector of strings as single-line TextView rows and highlights the one equal to the
 * selected name. setSelectedItem redraws the list; changes to the two public fields show at the
 * next redraw.
 */
package com.eldelin.fuugo.coremobile.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One text row per name (a country or genre). The selected name is shown activated and in the
 * activation text color; every row gets the background selector.
 */
public class MediaItemAdapter extends VectorAdapter<String> {
    public int activationTextColor = 0;
    public int backgroundSelector = 0;
    private final Context context;
    private String selectedItem = null;

    public MediaItemAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedItem(String item) {
        this.selectedItem = item;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        if (convertView == null) {
            view.setPadding(16, 12, 16, 12);
            view.setSingleLine(true);
        }
        String name = items.get(position);
        // A null selectedItem matches no row; the names themselves must not be null.
        boolean selected = name.equals(selectedItem);
        view.setText(name);
        // Every row, selected or not, gets the same background, and the selector drawable reacts
        // to the activated state.
        view.setBackgroundResource(backgroundSelector);
        view.setActivated(selected);
        if (selected && activationTextColor != 0) {
            view.setTextColor(activationTextColor);
        } else {
            // Unselected rows are reset to opaque white, so a reused row loses the activation
            // color.
            view.setTextColor(0xffffffff);
        }
        return view;
    }
}
