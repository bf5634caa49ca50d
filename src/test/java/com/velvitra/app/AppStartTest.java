/*
 * Starts the app the way the launcher does and checks the first-launch camera start, one analytics
 * hit and the home screen's list and buttons. launch() resolves the package's launch intent,
 * builds HomeActivity from it, lays its window out at 480 by 2000 px and drains the main looper so
 * posted work has run. next() drains the looper again, then removes and returns the class name of
 * the next activity the home screen started, or null. Each call consumes one queued start, so the
 * tests call it once per expected start and in the same order.
 */
package com.velvitra.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.camera.snapfliter.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.activity.AlbumActivity;
import com.velvitra.app.activity.HomeActivity;
import com.velvitra.app.activity.MainActivity;
import com.velvitra.app.activity.StickerStoreActivity;
import com.velvitra.network.StubServer;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.FileUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app start and the home screen, launched as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static HomeActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails first if the manifest's launcher entry stops pointing at HomeActivity.
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        View decor = home.getWindow().getDecorView();
        // RecyclerView only creates children for what fits, so the exact 2000 px height is what
        // lets the list test below find one child view per bundled item.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        // Runs the tasks posted during setup and layout, such as the adapter filling the list.
        shadowOf(getMainLooper()).idle();
        return home;
    }

    private static String next(HomeActivity home) {
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchOpensTheCameraOverTheHomeScreenOnce() {
        // The running Application must be the same object VelviTraApp.getInstance() returns.
        assertSame(RuntimeEnvironment.getApplication(), VelviTraApp.getInstance());
        HomeActivity first = launch();
        // The first launch starts the camera by itself; this reads it without idling, so the start
        // has already happened by the end of setup.
        Intent camera = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("first.launch", false));
        // A second launch in the same test starts nothing, so the first-launch state set by the
        // first launch persists across activity instances.
        assertNull(next(launch()));
    }

    @Test
    public void anEventsGoogleAnalyticsHitCarriesTheCustomizersValues() throws Exception {
        // Dry run keeps hits from being sent, while the "GAv4" log still records them for the
        // check below.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        EventTracker.logEvent("Operation", "Action_Homepage_Albums");
        // The value is wrapped in ", la=" and "," so it matches the whole field, not a prefix of a
        // longer value.
        String la = ", la=" + AppUtils.getLanguage() + ",";
        // The lambda returns true only once a single logged hit holds the event action, this
        // language field and an sn field together.
        StubServer.await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.contains("ea=Action_Homepage_Albums") && item.msg.contains(la) && item.msg.contains(", sn=")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void homeScreenShowsTheBundledListAndItsButtonsOpenTheirScreens() throws Exception {
        HomeActivity home = launch();
        // Consumes the first-launch camera start so that the clicks below are each matched to
        // their own start.
        next(home);
        RecyclerView list = home.findViewById(R.id.list_sticker);
        // The expected count is the length of the JSON array bundled as the asset top.json.
        int bundled = new JSONArray(FileUtils.readAssetText(home, "top.json")).length();
        assertEquals(bundled, list.getAdapter().getItemCount());
        assertEquals(bundled, list.getChildCount());
        // Each click is followed by next(), which both checks and removes the start it caused.
        home.findViewById(R.id.btn_camera).performClick();
        assertEquals(MainActivity.class.getName(), next(home));
        home.findViewById(R.id.btn_album).performClick();
        assertEquals(AlbumActivity.class.getName(), next(home));
        home.findViewById(R.id.sticker_list_title).performClick();
        assertEquals(StickerStoreActivity.class.getName(), next(home));
    }
}
