/*
 * Activity with no layout that opens the Play Store page named in the "jumpUrl" extra, records a
 * notification-click statistic and finishes within the same onCreate.
 */
package com.velvitra.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.velvitra.analytics.EventTracker;

public class AssistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set; this activity never sets one.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getIntent() != null) {
            Intent intent = buildPlayStoreIntent(getIntent().getStringExtra("jumpUrl"));
            // With no store link there is nothing to open or track: it only finishes.
            if (intent == null) {
                finish();
                return;
            }
            startActivity(intent);
        }

        // Reached when a store intent was started or when the activity had no intent at all; both
        // cases are counted.
        EventTracker.reportStat(750002);
        EventTracker.logEvent("Operation", "Action_Notification_Click");

        finish();
    }

    public Intent buildPlayStoreIntent(String jumpUrl) {
        if (jumpUrl != null && jumpUrl.contains(GOOGLE_PLAY_DETAILS)) {
            int index = jumpUrl.indexOf(GOOGLE_PLAY_DETAILS);
            if(index>=0) {
                String packageName = jumpUrl.substring(index + GOOGLE_PLAY_DETAILS.length());
                if (packageName != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    boolean hasGooglePlay = true;
                    try {
                        // If this class loads, the intent is pinned to the com.android.vending
                        // component; otherwise it stays implicit and any handler of market: links
                        // may open it.
                        Class.forName("com.google.android.finsky.activities.MainActivity");
                    } catch (ClassNotFoundException e) {
                        hasGooglePlay = false;
                        e.printStackTrace();
                    }
                    if (hasGooglePlay) {
                        ComponentName comp = new ComponentName("com.android.vending",
                                "com.google.android.finsky.activities.MainActivity");
                        intent.setComponent(comp);
                    }
                    return intent;
                }
            }
        }
        return null;
    }
    final private static String GOOGLE_PLAY_DETAILS = "://play.google.com/store/apps/details?id=";
}
