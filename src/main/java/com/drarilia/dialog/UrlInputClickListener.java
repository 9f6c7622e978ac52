/*
 * Reads the URL typed into the dialog's text field when one of its buttons is clicked, and hands
 * it to the dialog's listener only if DownloadUtils.isUrl accepts it; otherwise a long toast says
 * the URL is invalid.
 */
package com.drarilia.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.drarilia.grab.DownloadUtils;

public final class UrlInputClickListener implements DialogInterface.OnClickListener {
    final UrlInputDialog dialog;
    final EditText input;
    final Activity activity;

    public UrlInputClickListener(UrlInputDialog dialog, EditText input, Activity activity) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String url = input.getText().toString();
        // The button index is not checked, so every button of the dialog runs this test.
        if (DownloadUtils.isUrl(url)) {
            dialog.listener.onUrlSelected(url);
        } else {
            Toast.makeText(activity, "Invalid Url", Toast.LENGTH_LONG).show();
        }
    }
}
