package com.velvitra.analytics;

import android.net.Uri;
import android.text.TextUtils;

import com.velvitra.utils.CacheManager;
import com.velvitra.utils.PreferenceUtils;

/**
 * Reports impressions and clicks of promoted packages and the install referrers passed between
 * apps. A click caches its source as the package's offer, which PackageAddedReceiver forwards
 * when that package is installed.
 */
public class ChannelReporter {
    private static final String CATEGORY = "Channel";

    public static void reportImpression(String source, String pkg) {
        EventTracker.logEvent(CATEGORY, "Impression", source + "|" + pkg);
    }

    public static void reportClick(String source, String pkg) {
        EventTracker.logEvent(CATEGORY, "Click", source + "|" + pkg);
        if (!TextUtils.isEmpty(pkg)) {
            CacheManager.getInstance().put(pkg, source);
        }
    }

    public static void beforeReferrerSent(String offer, String pkg) {
        EventTracker.logEvent(CATEGORY, "Referrer_Send", offer + "|" + pkg);
    }

    public static void afterReferrerSent(String offer, String pkg) {
        EventTracker.logEvent(CATEGORY, "Referrer_Sent", offer + "|" + pkg);
    }

    /** The channel this app came from: "inner" once another app referred it, else the build's. */
    public static String getChannel() {
        return PreferenceUtils.getString("key_org_channel", EventTracker.getInstance().getChannel());
    }

    public static String buildReferrer(String fromPkg, String offer, String channel, String toPkg) {
        return "utm_source=" + Uri.encode(fromPkg) + "&utm_medium=" + Uri.encode(offer)
                + "&utm_campaign=" + Uri.encode(channel) + "&utm_content=" + Uri.encode(toPkg);
    }

    public static void reportReferrer(String referrer) {
        EventTracker.logEvent(CATEGORY, "Referrer", referrer);
    }
}
