/*
 * Robolectric tests that drive the app's activities to check each ad slot: it shows when an ad
 * loads, it hides or falls back when the native ad class reports no fill, it opens the right
 * target, and it logs a click action through EventTracker. They also cover the watermark flow: the
 * task dialog, the install broadcast, a saved photo without the mark, and the stored expiry.
 * Before each test first launch is marked done and the AdManager's ad cache is emptied, and after
 * each test fill is switched back on, so state from one test does not reach the next.
 */
package com.velvitra.ad.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.snapfliter.R;
import com.duapps.ad.DuNativeAd;
import com.velvitra.Finger;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.AppDirs;
import com.velvitra.app.activity.AdActivity;
import com.velvitra.app.activity.HomeActivity;
import com.velvitra.app.activity.MainActivity;
import com.velvitra.app.activity.ShareActivity;
import com.velvitra.sticker.view.CameraGLSurfaceView;
import com.velvitra.utils.BitmapUtils;
import com.velvitra.view.AutoScrollViewPager;
import com.velvitra.utils.PreferenceUtils;
import com.velvitra.watermark.CongratulationsDialog;
import com.velvitra.watermark.DuappsAdBroadcastReceiver;
import com.velvitra.watermark.WatermarkExpiryStore;
import com.velvitra.watermark.WatermarkTaskDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad slots over the ad SDK stand-in, and the watermark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdSlotsTest {

    @Before
    public void notFirstLaunch() {
        // Runs before each test and writes false under the first-launch key through the same
        // PreferenceUtils the app uses.
        PreferenceUtils.putBoolean("pref_first_launch", false);
        // A new process: no slot keeps the ad of an earlier test's application.
        ((SparseArray<?>) ReflectionHelpers.getField(AdManager.getInstance(), "ads")).clear();
    }

    @After
    public void fill() {
        // Runs after each test, even one that fails, so a no-fill set partway through does not
        // carry over.
        DuNativeAd.setNoFill(false);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted ad callbacks, so the asserts
        // see the settled UI.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean logged(String action) {
        // True when any event recorded so far has this action; events from earlier steps of the
        // same test count too.
        for (EventTracker.Builder event : EventTracker.getInstance().getRecorded()) {
            if (action.equals(event.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume until it is visible; the idle
        // afterwards runs the work posted during startup.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void tapInstallOn(Dialog dialog) {
        assertTrue(dialog instanceof WatermarkTaskDialog);
        // performClick needs no touch or layout, unlike Finger.tap.
        dialog.findViewById(R.id.btn_install).performClick();
    }

    @Test
    public void homeTopPanelShowsLoadingThenTheAdCardAndBackClosesIt() {
        HomeActivity home = start(HomeActivity.class, new Intent());
        // performClick does not drain the looper, so straight after it the loading view shows and
        // the card is hidden; the idle then delivers the ad.
        home.findViewById(R.id.ad_view).performClick();
        View card = home.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, card.getVisibility());
        idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
        assertEquals("Puzzle Pop", ((TextView) home.findViewById(R.id.ad_title)).getText().toString());
        // Finger sends the tap through the window, so the button must be on screen and uncovered.
        Finger.tap(home, home.findViewById(R.id.btn_install));
        // The install tap starts an activity whose data is the store link for the ad's package.
        assertEquals(Uri.parse("market://details?id=com.example.puzzlepop"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        assertTrue(logged("Action_Ad_HomeTop_Click"));
        // Back hides the panel, so the card is no longer shown.
        home.onBackPressed();
        assertFalse(card.isShown());
    }

    @Test
    public void giftAndMiddleSlotsShowWhenLoadedAndFallBackWhenNot() {
        HomeActivity home = start(HomeActivity.class, new Intent());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_adgift).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_title_home_mid).getVisibility());
        // With an ad loaded, this entry opens an interstitial dialog instead of another app.
        home.findViewById(R.id.btn_funnygif).performClick();
        tapInstallOn(ShadowDialog.getLatestDialog());
        assertTrue(logged("Action_Ad_HomeMidIntersti_Click"));

        DuNativeAd.setNoFill(true);
        // A fresh HomeActivity is needed so that its startup ad loads see the no-fill setting.
        home = start(HomeActivity.class, new Intent());
        assertEquals(View.GONE, home.findViewById(R.id.btn_adgift).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ad_title_home_mid).getVisibility());
        // Without an ad, the entry falls back to opening another app, whose package appears in the
        // started intent's URI string.
        home.findViewById(R.id.btn_funnygif).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(opened.toUri(0).contains("com.funny.gifmaker"));
    }

    @Test
    public void shareAndCameraSlotsShowTheirAdsAndCountAClick() throws Exception {
        // A real 40x30 JPEG in the album directory gives ShareActivity a file to open through the
        // video_play_path extra.
        File photo = new File(AppDirs.getAlbumDir(), "ad.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShareActivity share = start(ShareActivity.class, new Intent().putExtra("video_play_path", photo.getPath()));
        TextView title = share.findViewById(R.id.ad_title);
        assertEquals("Puzzle Pop", title.getText().toString());
        ((View) title.getParent()).performClick();
        assertTrue(logged("Action_Ad_ResultBot_Click"));

        MainActivity camera = start(MainActivity.class, new Intent());
        // The camera slot's button opens an interstitial, and its install button logs the click.
        camera.findViewById(R.id.btn_ad).performClick();
        tapInstallOn(ShadowDialog.getLatestDialog());
        assertTrue(logged("Action_Ad_CameraIntersti_Click"));
    }

    @Test
    public void aBannerPageTapOpensAdActivityWithItsPictureAndTheTopAd() {
        HomeActivity home = start(HomeActivity.class, new Intent());
        Finger.tap(home, home.findViewById(R.id.ad_view));
        // Robolectric draws no frames, so the pager's page change never lands by itself: the test
        // holds the pager still and draws a frame, as the screen would.
        AutoScrollViewPager pager = home.findViewById(R.id.img_ad_vp);
        // Stopping auto scroll keeps the page fixed while five seconds of main-looper time pass.
        pager.stopAutoScroll();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        View page = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset; if
        // none matches, page stays null and the tap below fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        Finger.tap(home, page);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the expected slot id and a picture index; the picture is checked by
        // decoding ad/<img_id>.jpg from assets and comparing it pixel by pixel with the tapped
        // page's bitmap.
        assertEquals(137966, opened.getIntExtra("ad_sid", -1));
        Bitmap picture = BitmapUtils.decodeAsset("ad/" + opened.getIntExtra("img_id", -1) + ".jpg");
        assertTrue(((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap().sameAs(picture));

        AdActivity ad = start(AdActivity.class, opened);
        // With its ad loaded, AdActivity hides its default view and lays out the image with a
        // non-zero height.
        assertEquals(View.GONE, ad.findViewById(R.id.ad_defalut).getVisibility());
        assertTrue(ad.findViewById(R.id.img_ad).getHeight() > 0);
    }

    @Test
    public void bannerAutoScrollStopsAtTheLastPage() {
        HomeActivity home = start(HomeActivity.class, new Intent());
        Finger.tap(home, home.findViewById(R.id.ad_view));
        AutoScrollViewPager pager = home.findViewById(R.id.img_ad_vp);
        // 100 pages, one every 3 s; a frame lands the last page change
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(300));
        home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        // Index 99 is the last of the 100 pages, so auto scroll stopped there rather than wrapping
        // to 0.
        assertEquals(99, pager.getCurrentItem());
        // the finger swipes back one page, and the pager stays there
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The swipe starts a quarter of the width in from the pager's left edge, at half its
        // height.
        float x = at[0] + pager.getWidth() / 4f, y = at[1] + pager.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Per-event x offsets, 50 ms apart: a short first move, then two moves to 70% of the width
        // to the right, far enough to go back a page.
        float[] dx = {0, pager.getWidth() / 10f, pager.getWidth() * 0.7f, pager.getWidth() * 0.7f};
        for (int i = 0; i < actions.length; i++) {
            home.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, actions[i], x + dx[i], y, 0));
        }
        // A drag to the right goes to the previous page, 99 to 98.
        assertEquals(98, pager.getCurrentItem());
        // Four seconds is longer than one 3 s auto-scroll period, so an unchanged index shows that
        // auto scroll has not restarted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(98, pager.getCurrentItem());
    }

    private static Bitmap preview(MainActivity camera) {
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Calls MainActivity's private showPhotoPreview by reflection with a solid blue 300x400
        // bitmap, as if a photo had just been taken; the save check later looks for this blue.
        ReflectionHelpers.callInstanceMethod(camera, "showPhotoPreview", ClassParameter.from(Bitmap.class, photo));
        return photo;
    }

    @Test
    public void watermarkTapOpensTheTaskDialogOnlyWithTheAd() {
        MainActivity camera = start(MainActivity.class, new Intent());
        preview(camera);
        camera.findViewById(R.id.img_watermark).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WatermarkTaskDialog);

        // No fill plus a reset of the dialog record, so a dialog from the first half cannot pass
        // the null check below.
        DuNativeAd.setNoFill(true);
        ShadowDialog.reset();
        camera = start(MainActivity.class, new Intent());
        preview(camera);
        camera.findViewById(R.id.img_watermark).performClick();
        // Without an ad, the tap shows the network-unavailable toast and opens no dialog.
        assertEquals(camera.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void installBroadcastRemovesTheWatermarkForSevenDays() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is taken to stopped before the broadcast, and the dialog is checked once it
        // resumes.
        controller.pause().stop();
        ActivityInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().getReceiverInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), DuappsAdBroadcastReceiver.class), 0);
        // Checks the receiver's manifest entry: it must not be exported.
        assertFalse(receiver.exported);
        // The install broadcast, delivered by the idle, grants the watermark-free period that the
        // checks below rely on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.duapps.ad.ACTION_INSTALL"));
        idle();
        controller.start().resume();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CongratulationsDialog);
        ShadowDialog.reset();
        // ShadowDialog.reset cleared the last dialog, so null here means the second
        // pause-to-resume cycle opened none.
        controller.pause().stop().start().resume();
        assertEquals(null, ShadowDialog.getLatestDialog()); // once

        // a saved photo carries no watermark
        File album = new File(AppDirs.getAlbumDir());
        MainActivity camera = controller.get();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera is registered in Robolectric's camera shadow before the GL surface
        // callbacks run with a 320x480 surface.
        ShadowCamera.addCameraInfo(0, front);
        CameraGLSurfaceView view = camera.findViewById(R.id.face_camera_preview);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 320, 480);
        // One second of looper time lets the camera startup work run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        preview(camera);
        camera.findViewById(R.id.img_save_result).performClick();
        File[] saved = album.listFiles((dir, name) -> name.endsWith(".jpg"));
        // Exactly one JPEG must have been saved to the album.
        assertEquals(1, saved.length);
        Bitmap out = BitmapFactory.decodeStream(new java.io.FileInputStream(saved[0]));
        Bitmap mark = BitmapFactory.decodeResource(camera.getResources(), R.drawable.watermark);
        // Samples the centre of the watermark's spot, bottom right with 2px in from the right and
        // 4px up from the bottom; pure blue there means the photo was saved without the mark.
        int where = out.getPixel(out.getWidth() - 2 - mark.getWidth() / 2, out.getHeight() - 4 - mark.getHeight() / 2);
        assertTrue(Color.blue(where) > 200 && Color.red(where) < 40 && Color.green(where) < 40);

        // eight days later the watermark is back
        try (FileOutputStream stamp = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "wm.dat"))) {
            // Overwrites wm.dat in the files directory with an 8-byte big-endian timestamp eight
            // days back (8 × 86,400,000 ms), past the seven days, so the store reports the period
            // expired.
            stamp.write(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() - 8 * 86400000L).array());
        }
        assertFalse(WatermarkExpiryStore.isValid());
    }
}
