/*
 * Opens the AEditor activity through AppHelper.startActivity, built on AppHelper.context; the
 * broadcast's own context and intent are not used.
 */
package com.drarilia.dda.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilia.dda.AEditor;
import com.drarilia.dda.AppHelper;

public class ReceiverAdd extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent i = new Intent(AppHelper.context, AEditor.class);
        AppHelper.startActivity(i);
    }
}
