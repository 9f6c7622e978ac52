/*
 * Clears AppHelper.running on any broadcast; the receiver does nothing else and reads nothing from
 * the intent.
 */
package com.drarilia.dda.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilia.dda.AppHelper;

public class ReceiverExit extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppHelper.running = false;
    }
}
