/*
 * Shows each string of the given array as a dialog row: it inflates R.layout.dialogoption and puts
 * the string in its tlabel TextView. getView reads the text from options, which is the same array
 * handed to ArrayAdapter.
 */
package com.drarilia.dda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomDialogAdapter extends ArrayAdapter<String> {

    String[] options;

    public CustomDialogAdapter(Context context, int resource, String listasUfw[]) {
        super(context, resource, listasUfw);
        options = listasUfw;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)   getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so convertView is never reused.
        convertView = inflater.inflate(R.layout.dialogoption, null);

        TextView nome = (TextView) convertView.findViewById(R.id.tlabel);
        nome.setText(options[position]);

        return convertView;

    }
}
