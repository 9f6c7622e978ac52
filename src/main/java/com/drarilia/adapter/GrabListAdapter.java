/*
 * Shows Link items as rows with the title, a second text line filled from the link's url, and a
 * checkbox mirroring the item's selected flag. Each row view is inflated once, and its child views
 * are then reused through a holder stored in the view's tag.
 */
package com.drarilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarilia.dda.R;
import com.drarilia.event.Link;

public final class GrabListAdapter extends ArrayAdapter<Link> {

    /**
     * Caches a row's child views so that a reused row skips the findViewById lookups.
     */
    private static final class GrabViewHolder {
        ImageView thumb;
        TextView nameView;
        TextView sizeView;
        CheckBox checkBox;
    }

    public GrabListAdapter(Context context) {
        // Passes resource id 0 because getView inflates its own layout, so ArrayAdapter's default
        // row creation is never reached.
        super(context, 0);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        GrabViewHolder holder;

        final Link item = getItem(position);

        if (convertView == null) {
            holder = new GrabViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_grab_item, parent, false);
            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (GrabViewHolder) convertView.getTag();
        }

        holder.nameView.setText(item.title);
        holder.sizeView.setText(item.url);
        // Set on every bind so that a reused row never shows the check state of the item it held
        // before.
        holder.checkBox.setChecked(item.selected);

        return convertView;
    }
}
