/*
 * Turns data-only push messages into a custom notification. onMessageReceived passes the payload
 * on only when the app is in the background, and handleNotificationPayload reads its fields with
 * defaults. showNotification then builds the layout and a tap intent aimed at LauncherService,
 * which later opens the registered activity. Messages that arrive while the app is in the
 * foreground are counted but not shown.
 */
package com.velvitra.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.camera.snapfliter.R;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.VelviTraApp;
import com.velvitra.utils.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            boolean isBackground = VelviTraApp.getInstance().isInBackground();
            // Event label is the background flag and the notification-permission state, e.g.
            // "true|false".
            EventTracker.logEvent("Statistic", "Statistic_Receive_Message", isBackground + "|" + NotificationManagerCompat.from(this).areNotificationsEnabled());
            if (isBackground) {
                Logger.logVerbose("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
                // Only the first value the data map yields is parsed; other entries are ignored.
                String json = remoteMessage.getData().values().iterator().next();
                handleNotificationPayload(json);
            }
        }
    }

    private void handleNotificationPayload(String json) {
        JSONObject notificationJson;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // "n", "a", "t" and "p" are required: if any is missing, getJSONObject, getString or
            // getInt throws, the catch logs it, and no notification is shown.
            notificationJson = jsonObject.getJSONObject("n");
            JSONObject actionJson = jsonObject.getJSONObject("a");
            String title = notificationJson.getString("t");
            String message = "";
            if (notificationJson.has("m"))
                message = notificationJson.getString("m");
            int target = actionJson.getInt("p");
            // "b" is read but the button text always uses the default style
            if (notificationJson.has("b"))
                notificationJson.getInt("b");
            // Absent optional keys default to icon 3, action -1, data "{}" and an empty message.
            // For {"n":{"t":"Hi","i":1},"a":{"p":3}} this gives title Hi, icon 1, target 3, action
            // -1 and data "{}".
            int icon = 3;
            if (notificationJson.has("i"))
                icon = notificationJson.getInt("i");

            int action = -1;
            if (actionJson.has("pa"))
                action = actionJson.getInt("pa");
            String data = "{}";
            if (actionJson.has("d"))
                data = actionJson.getString("d");
            showNotification(title, message, 0, icon, target, action, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showNotification(String title, String message, int background, int icon, int target, int action, String data) {
        // A target with no registered activity drops the notification before anything is built.
        Class activity = ActivityRegistry.getActivityClass(target);
        if (activity == null) {
            return;
        }
        int iconId = R.drawable.notification_four;
        // Icon codes outside 0 to 3 keep the notification_four default.
        switch (icon) {
            case 0:
                iconId = R.drawable.notification_one;
                break;
            case 1:
                iconId = R.drawable.notification_two;
                break;
            case 2:
                iconId = R.drawable.notification_three;
                break;
            case 3:
                iconId = R.drawable.notification_four;
                break;
        }
        String buttonText;
        if (background == 0) {
            buttonText = getString(R.string.notification_check_now);
        } else {
            buttonText = getString(R.string.notification_right_now);
        }
        // A tap goes to LauncherService rather than straight to the activity, so the click is
        // logged before the target opens.
        Intent intent = new Intent(this, LauncherService.class);
        intent.putExtra("param.action", action);
        intent.putExtra("param.action.data", data);
        intent.putExtra("param.target", target);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // replacing its extras with those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews expandView;
        // A non-empty message selects notification_two_layout with txt_message filled; otherwise
        // notification_one_layout is used.
        if(!TextUtils.isEmpty(message)) {
            expandView = new RemoteViews(getPackageName(), R.layout.notification_two_layout);
            expandView.setTextViewText(R.id.txt_message, message);
        }else{
            expandView = new RemoteViews(getPackageName(), R.layout.notification_one_layout);
        }
        expandView.setImageViewResource(R.id.img_icon,iconId);
        expandView.setTextViewText(R.id.txt_title, title);
        expandView.setTextViewText(R.id.btn_right, buttonText);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // AutoCancel removes the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notify_small_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContent(expandView)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0 means each new notification replaces the one already showing.
        notificationManager.notify(0 /* ID of notification */, notification);
    }
}
