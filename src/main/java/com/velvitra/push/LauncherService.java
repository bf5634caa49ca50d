/*
 * Runs when a notification is tapped. It logs the click, resolves the target code to an activity
 * through ActivityRegistry and forwards the action and its data to it.
 */
package com.velvitra.push;

import android.app.IntentService;
import android.content.Intent;

import com.velvitra.analytics.EventTracker;

public class LauncherService extends IntentService {

    public LauncherService() {
        super("LauncherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EventTracker.logEvent("Operation", "Action_Click_Notification");
        int action = intent.getIntExtra("param.action", -1);
        String data = intent.getStringExtra("param.action.data");
        int target = intent.getIntExtra("param.target", 0);
        Class activity = ActivityRegistry.getActivityClass(target);
        if (activity != null) {
            Intent newIntent = new Intent(this, activity);
            newIntent.putExtra("param.action", action);
            newIntent.putExtra("param.action.data", data);
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP removes
            // activities stacked above an existing instance of the target.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Marks the launch as coming from a notification.
            newIntent.putExtra("param.from.notify", true);
            startActivity(newIntent);
        }
    }
}
