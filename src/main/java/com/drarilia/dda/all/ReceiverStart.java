package com.drarilia.dda.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilia.dda.core.Jobs;

public class ReceiverStart extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any broadcast starts whatever Jobs.byState(0) returns; extras are ignored.
        Jobs.start(Jobs.byState(0));
    }
}
