package com.drarilia.dda.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilia.dda.core.Jobs;

public class ReceiverStop extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any broadcast stops whatever Jobs.byState(1) returns; extras are ignored.
        Jobs.stop(Jobs.byState(1));
    }
}
