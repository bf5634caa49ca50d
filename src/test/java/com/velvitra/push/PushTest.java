/*
 * Sends push data messages to MyFirebaseMessagingService and checks the notifications it posts.
 * Good payloads get a title and message in a one- or two-line layout. Bad payloads and pushes
 * while an activity is in front get no notification. A notification tap runs through
 * LauncherService into MainActivity, which downloads the pushed sticker from StubServer. The last
 * test checks AssistActivity, which opens a store page only for store URLs and finishes in every
 * case.
 */
package com.velvitra.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.camera.snapfliter.R;
import com.velvitra.app.AppDirs;
import com.velvitra.app.activity.MainActivity;
import com.velvitra.network.NetworkConfig;
import com.velvitra.network.StubServer;
import com.velvitra.notification.AssistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push data messages, the notification tap through LauncherService, and AssistActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The payload holds "n" with title "t" and message "m", and "a" with "p", "pa" 1000 and "d".
     * "d" is a JSON string, escaped inside this one, that carries the sticker's zip URL and name.
     * The later test checks for 1000 as the camera's param.action.
     */
    private static final String PAYLOAD = "{\"n\":{\"t\":\"New stickers\",\"m\":\"Come and see\"},"
            + "\"a\":{\"p\":2,\"pa\":1000,\"d\":\"{\\\"s_u\\\":\\\"" + NetworkConfig.BASE_URL
            + "bunny.zip\\\",\\\"s_n\\\":\\\"bunny\\\"}\"}}";

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> push(String payload) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", payload);
        // The service is started with the messaging action and the raw payload as an extra. The
        // result is every notification the shadowed manager holds afterwards.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void backgroundMessageShowsTitleAndMessage() {
        Notification n = push(PAYLOAD).get(0);
        assertEquals("New stickers", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and see", n.extras.getString(Notification.EXTRA_TEXT));
        // A title with a message uses the two-line layout. The next push, with a title only, uses
        // the one-line layout.
        assertEquals(R.layout.notification_two_layout, n.contentView.getLayoutId());
        n = push("{\"n\":{\"t\":\"Hi\"},\"a\":{\"p\":1}}").get(0);
        assertEquals(R.layout.notification_one_layout, n.contentView.getLayoutId());
    }

    @Test
    public void noNotificationForBadPayloadsOrInTheForeground() {
        // The bad payloads, in order, lack "n", lack "a", have "n" with no title, have "a" with no
        // "p", and have "p" set to 9. None of them may post a notification.
        String[] bad = {"{\"a\":{\"p\":1}}", "{\"n\":{\"t\":\"x\"}}", "{\"n\":{},\"a\":{\"p\":1}}",
                "{\"n\":{\"t\":\"x\"},\"a\":{}}", "{\"n\":{\"t\":\"x\"},\"a\":{\"p\":9}}"};
        for (String payload : bad) {
            assertTrue(payload, push(payload).isEmpty());
        }
        // A started and resumed activity puts the app in the foreground, where even the good
        // payload posts nothing.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(push(PAYLOAD).isEmpty());
    }

    @Test
    public void tapOpensTheCameraWhichDownloadsTheSticker() throws Exception {
        StubServer.start();
        // getSavedIntent takes the intent out of the notification's PendingIntent, so the tap can
        // be replayed by hand.
        Intent tap = shadowOf(push(PAYLOAD).get(0).contentIntent).getSavedIntent();
        LauncherService service = Robolectric.buildService(LauncherService.class, tap).create().get();
        // onHandleIntent is called directly, so the activity it starts is recorded before it is
        // read below.
        service.onHandleIntent(tap);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1000, started.getIntExtra("param.action", -1));
        // Building the camera with the forwarded intent runs action 1000. The test then waits
        // until the bunny sticker's folder exists.
        Robolectric.buildActivity(MainActivity.class, started).setup();
        final File sticker = new File(AppDirs.getFilePath("bunny"));
        StubServer.await(sticker::isDirectory);
    }

    @Test
    public void assistActivityOpensTheStorePageOnlyForStoreUrlsAndAlwaysFinishes() {
        Intent store = new Intent(app, AssistActivity.class)
                .putExtra("jumpUrl", "https://play.google.com/store/apps/details?id=com.example.cam");
        AssistActivity activity = Robolectric.buildActivity(AssistActivity.class, store).setup().get();
        // The store link becomes a market: URI with the same id query.
        assertEquals(Uri.parse("market://details?id=com.example.cam"), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());

        // Neither a non-store URL nor an empty one starts anything, and the activity still
        // finishes.
        for (String url : new String[]{"https://example.com/x", ""}) {
            Intent other = new Intent(app, AssistActivity.class).putExtra("jumpUrl", url);
            activity = Robolectric.buildActivity(AssistActivity.class, other).setup().get();
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }
}
