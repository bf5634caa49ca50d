/*
 * Hands a cached referrer to an app once it is installed or first launched, and forgets the cache
 * entry when the app is removed. onReceive reads the package name from the intent's data URI and
 * looks up an offer string stored for it in CacheManager. When one exists, it calls
 * sendInstallReferrer, which broadcasts a referrer that ChannelReporter builds. Only the install
 * path wraps the send in ChannelReporter's before and after calls.
 */
package com.velvitra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velvitra.analytics.ChannelReporter;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.CacheManager;

public class PackageAddedReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action))
            {
                if (action.equals(Intent.ACTION_PACKAGE_ADDED))
                {
                    // The data URI has the form package:<name>, so its scheme-specific part is the
                    // package name. A missing URI throws and ends in the catch below.
                    String installPkg =
                            intent.getData().getSchemeSpecificPart();
                    String offer =
                            CacheManager.getInstance().get(installPkg);
                    if (!TextUtils.isEmpty(offer))
                    {
                        ChannelReporter.beforeReferrerSent(offer, installPkg);
                        sendInstallReferrer(context, installPkg, offer);
                        ChannelReporter.afterReferrerSent(offer, installPkg);
                    }
                }
                else if (action.equals(
                        "faceswap.intent.action.FIRST_LAUNCH"))
                {
                    String startPkg =
                            intent.getData().getSchemeSpecificPart();
                    String offer =
                            CacheManager.getInstance().get(startPkg);
                    if (!TextUtils.isEmpty(offer))
                    {
                        sendInstallReferrer(context, startPkg, offer);
                    }
                }
                else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
                {
                    String removePkg = intent
                            .getData().getSchemeSpecificPart();
                    CacheManager.getInstance().remove(removePkg);
                }

            }
        }
        catch (Exception e)
        {
            // Any failure is only printed, so a malformed broadcast is ignored and nothing
            // propagates to the system.
            e.printStackTrace();
        }
    }

    private void sendInstallReferrer(Context context,
                                     String toPkgName, String offer)
    {
        // The broadcast names no target package. A receiver decides it is the addressee by
        // comparing the offer extra with its own package name, as ReferrerReceiver does. That
        // extra carries toPkgName, not the cached offer, which goes into the referrer string
        // instead.
        Intent resultIntent = new Intent(
                "faceswap.intent.action.INSTALL_REFERRER");
        // Lets the broadcast reach apps still in the stopped state, which a freshly installed app
        // that was never launched is in.
        resultIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        resultIntent.putExtra("orgPkg", AppUtils.getCurrentPackageName());
        resultIntent.putExtra("offer", toPkgName);
        String channel = ChannelReporter.getChannel();
        resultIntent.putExtra("channel", channel);
        String referrer = ChannelReporter.buildReferrer(AppUtils.getCurrentPackageName(),
                offer, channel, toPkgName);
        resultIntent.putExtra("referrer", referrer);
        context.sendBroadcast(resultIntent);
    }

}
