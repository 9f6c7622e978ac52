package com.drarilia.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.drarilia.grab.DownloadUtils;

/**
 * Click handler that keeps the dialog, its input field and the activity used for the toast.
 */
public final class UrlInputDialog$1 implements DialogInterface.OnClickListener {
    final UrlInputDialog val$dialog;
    final EditText val$input;
    final Activity val$activity;

    public UrlInputDialog$1(UrlInputDialog dialog, EditText input, Activity activity) {
        val$dialog = dialog;
        val$input = input;
        val$activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String url = val$input.getText().toString();
        // The listener hears only text that DownloadUtils.isUrl accepts; anything else just shows
        // a toast.
        if (DownloadUtils.isUrl(url)) {
            val$dialog.listener.onUrlSelected(url);
        } else {
            Toast.makeText(val$activity, "Invalid Url", Toast.LENGTH_LONG).show();
        }
    }
}
