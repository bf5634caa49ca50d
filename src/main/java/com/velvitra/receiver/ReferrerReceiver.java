/*
 * Records, once per app data, the referrer that another app's PackageAddedReceiver broadcasts for
 * this one. The key_report_new preference acts as a latch: it is written together with
 * key_org_channel before ChannelReporter.reportReferrer runs. So a report that throws is not
 * retried on a later broadcast.
 */
package com.velvitra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velvitra.analytics.ChannelReporter;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.PreferenceUtils;

/**
 * Accepts a referrer broadcast at most once and only when it is addressed to this app by another
 * app. The manifest takes it only from apps holding the signature permission
 * faceswap.permission.INSTALL_REFERRER, so another app can't spoof it.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action))
            {
                if (action
                        .equals("faceswap.intent.action.INSTALL_REFERRER"))
                {
                    if (!PreferenceUtils.getBoolean(
                            "key_report_new", false))
                    {
                        String orgPkg =
                                intent.getStringExtra("orgPkg");
                        String offer =
                                intent.getStringExtra("offer");
                        String referrer =
                                intent.getStringExtra("referrer");

                        String curPkg = AppUtils.getCurrentPackageName();
                        // Broadcasts sent by this same app, whose orgPkg is its own name, are
                        // ignored. A missing orgPkg does not equal curPkg and passes this check.
                        if (!curPkg.equals(orgPkg))
                        {
                            // Only a broadcast whose offer extra names this package is accepted; a
                            // null offer never matches.
                            if (curPkg.equals(offer))
                            {
                                PreferenceUtils.putBoolean(
                                        "key_report_new",
                                        true);
                                PreferenceUtils.putString(
                                        "key_org_channel",
                                        "inner");
                                ChannelReporter.reportReferrer(referrer);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are only printed, and the latch stays unset if the failure comes before it
            // is written.
            e.printStackTrace();
        }

    }
}
