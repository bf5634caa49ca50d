/*
 * Listens for the ad install broadcast and reacts to that action only. It records the current time
 * as the start of a watermark-free week, then logs a success event; any other action is ignored.
 */
package com.velvitra.watermark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvitra.analytics.EventTracker;

public class DuappsAdBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.duapps.ad.ACTION_INSTALL".equals(action)) {
            WatermarkExpiryStore.saveTimestamp();
            EventTracker.logEvent("Operation", "Action_Ad_Watermark_Suc");
        }
    }
}
