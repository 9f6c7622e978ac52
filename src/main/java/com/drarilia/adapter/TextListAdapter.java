/*
 * Lists DirectoryItem entries by their name in the platform's single-line text row layout, reusing
 * row views through a holder kept in the view's tag.
 */
package com.drarilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarilia.event.DirectoryItem;

public final class TextListAdapter extends ArrayAdapter<DirectoryItem> {

    final class ListViewHolder {
        TextView label;
    }

    public TextListAdapter(Context context) {
        // Resource id 0 is never used for inflation, because getView supplies the platform layout
        // itself.
        super(context, 0);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        ListViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new ListViewHolder();
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        // Assumes the item at this position is non-null, since its name field is read directly.
        holder.label.setText(getItem(position).name);
        return convertView;
    }
}
