/*
 * Toggles the schedule: flips the stored SCHD_FLAG, mirrors it into Pref.scheduleEnabled, saves
 * it, and then calls AppHelper.updateSchedule.
 */
package com.drarilia.dda.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilia.dda.Pref;
import com.drarilia.dda.AppHelper;

public class ReceiverPlan extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean m = !AppHelper.getBoolean("SCHD_FLAG");
        Pref.scheduleEnabled = m;

        AppHelper.setBoolean("SCHD_FLAG", m);
        AppHelper.updateSchedule();
    }
}
