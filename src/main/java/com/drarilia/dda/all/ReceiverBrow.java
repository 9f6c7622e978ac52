package com.drarilia.dda.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilia.dda.MainActivity;
import com.drarilia.dda.AppHelper;

public class ReceiverBrow extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Opens the browser page through AppHelper. The received context and intent are not used.
        Intent i = new Intent(AppHelper.context, MainActivity.class).putExtra("web", true);
        AppHelper.startActivity(i);
    }
}
