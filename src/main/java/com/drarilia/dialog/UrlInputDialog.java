package com.drarilia.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.drarilia.dda.R;

public final class UrlInputDialog {

    /**
     * Called by UrlInputClickListener without a null check, so set it before clicks.
     */
    public UrlListener listener;

    public interface UrlListener {
        void onUrlSelected(String url);
    }

    /**
     * Shows a dialog with a link field; its OK button hands a valid link to the listener.
     */
    public final void init(Activity activity, UrlListener listener) {
        this.listener = listener;
        View view = LayoutInflater.from(activity).inflate(R.layout.folder_dialog, null);
        EditText input = (EditText) view.findViewById(R.id.add_url);
        new AlertDialog.Builder(activity)
                .setTitle("Add URL")
                .setView(view)
                .setPositiveButton("OK", new UrlInputClickListener(this, input, activity))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
