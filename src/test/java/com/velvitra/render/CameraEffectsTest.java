/*
 * Drives MainActivity under Robolectric with one front camera and checks each camera effect
 * through what RecordingGles20 records: draw-call counts and float uniforms by name. setUp builds
 * the activity and gives the GL view a 320x480 surface. Each test then acts through the UI or the
 * sticker dispatcher and calls drawFrame, which draws one frame and counts its draws. The tests
 * reach private fields by reflection (selectedPosition, currentFilter, beautyPopup,
 * stickerClickDispatcher, stickerRenderer, overlayBitmap), so renaming any of them breaks these
 * tests. RecordingGles20's counters are static and never reset here, so draws are compared as
 * differences, never as totals.
 */
package com.velvitra.render;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.idl.facesdk.FaceInfo;
import com.camera.snapfliter.R;
import com.velvitra.Finger;
import com.velvitra.app.AppDirs;
import com.velvitra.app.VelviTraApp;
import com.velvitra.app.activity.MainActivity;
import com.velvitra.app.activity.ShareActivity;
import com.velvitra.app.sticker.StickerClickDispatcher;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.rotation.FilterFactory;
import com.velvitra.sticker.SoundPlayer;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransformsTest;
import com.velvitra.sticker.view.CameraGLSurfaceView;
import com.velvitra.utils.PathUtils;
import com.velvitra.utils.PluginContextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's effects: filters, beauty, stickers and the photo, drawn through the GL
 * view. Robolectric runs no GL thread, so the tests draw the frames themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class CameraEffectsTest {

    /**
     * Each of the three fields is set again by setUp before every test.
     */
    private MainActivity activity;
    private CameraGLSurfaceView view;
    private Resources res;

    @Before
    public void setUp() {
        // Camera 0 is registered as front-facing with orientation 270 before the activity is
        // built, so the camera is already there when setup() runs the activity through onCreate to
        // onResume.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        res = activity.getResources();
        view = activity.findViewById(R.id.face_camera_preview);
        // The surface callbacks are called by hand with null GL objects; the 320x480 size set here
        // is the size the photo test later expects for the captured picture.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 320, 480);
        // Idling the main looper for one second runs the work the activity posted while it
        // started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Sets frameAvailable to true before each onDrawFrame call. The result is the difference in
     * the shared static draw counter, for example 5 before and 8 after gives 3.
     */
    private int drawFrame() {
        int before = RecordingGles20.draws.get();
        ReflectionHelpers.setField(view, "frameAvailable", true);
        view.onDrawFrame(null);
        return RecordingGles20.draws.get() - before;
    }

    /**
     * A horizontal drag that starts at (100, 100) and moves dx pixels, with all three events at
     * time 0. The main looper is idled afterwards so that any work the gesture posted runs before
     * the test asserts.
     */
    private void swipe(float dx) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Checks that four places agree on the filter index: the app's static filterIndex, the
     * adapter's selectedPosition, the tip text and FilterFactory's current name. currentFilter is
     * read before the draw and compared after it, so the view must build a new filter object while
     * drawing the next frame.
     */
    private void assertFilter(int index, RecyclerView strip) {
        assertEquals(index, VelviTraApp.filterIndex);
        assertEquals(index, (int) ReflectionHelpers.getField(strip.getAdapter(), "selectedPosition"));
        assertEquals(res.getStringArray(R.array.filter_tips_name)[index],
                ((TextView) activity.findViewById(R.id.txt_filter_name_tips)).getText().toString());
        Object before = ReflectionHelpers.getField(view, "currentFilter");
        drawFrame();
        assertNotSame(before, ReflectionHelpers.getField(view, "currentFilter"));
        assertEquals(res.getStringArray(R.array.filter_name)[index], FilterFactory.getCurrentName());
    }

    @Test
    public void filterStripTapAndSwipesSelectFilters() {
        // Labels come from filter_tips_name; the filter count comes from filter_name, and the loop
        // below requires both arrays to be the same length.
        String[] names = res.getStringArray(R.array.filter_tips_name);
        int n = res.getStringArray(R.array.filter_name).length;
        RecyclerView strip = activity.findViewById(R.id.filter_listview);
        // A 4000-pixel-wide layout gives every item room, so the RecyclerView binds one child per
        // filter and getChildCount can equal n.
        strip.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 4000, 300);
        assertEquals(n, strip.getChildCount());
        for (int i = 0; i < n; i++) {
            assertEquals(names[i], ((TextView) strip.getChildAt(i).findViewById(R.id.txt_filter_name)).getText().toString());
        }

        // Tapping the first item's image selects filter 0 first, so the swipes below start from a
        // known index.
        strip.getChildAt(0).findViewById(R.id.img_list_item).performClick();
        shadowOf(getMainLooper()).idle();
        assertFilter(0, strip);
        // From filter 0, a swipe to the right wraps around to the last filter. Swiping left then
        // goes back to 0 and on to 1, so selection wraps in both directions.
        swipe(150);
        assertFilter(n - 1, strip);
        swipe(-150);
        assertFilter(0, strip);
        swipe(-150);
        assertFilter(1, strip);
    }

    @Test
    public void beautyBarsSetTheValuesTheBeautyPassDrawsWith() {
        // The beauty button shows the popup held in the activity's beautyPopup field. The
        // brightness bar is looked up on the activity itself, not on the popup.
        activity.findViewById(R.id.btn_beauty).performClick();
        PopupWindow popup = ReflectionHelpers.getField(activity, "beautyPopup");
        assertTrue(popup.isShowing());
        ((SeekBar) popup.getContentView().findViewById(R.id.seekbar_beauty_smooth)).setProgress(40);
        ((SeekBar) popup.getContentView().findViewById(R.id.seekbar_beauty_tone)).setProgress(70);
        ((SeekBar) popup.getContentView().findViewById(R.id.seekbar_eye_scale)).setProgress(20);
        ((SeekBar) activity.findViewById(R.id.seekbar_beauty_brightness)).setProgress(80);
        // Progress 40 already reads back as 0.4 from BeautyParams before any frame is drawn.
        assertEquals(0.4f, BeautyParams.getInstance().getSmooth(), 0f);

        // One frame later, each uniform holds its bar's progress divided by 100: 70, 20 and 80
        // become 0.7, 0.2 and 0.8, and each is compared with zero tolerance.
        drawFrame();
        assertEquals(0.4f, RecordingGles20.uniforms.get("uSmooth"), 0f);
        assertEquals(0.7f, RecordingGles20.uniforms.get("uTone"), 0f);
        assertEquals(0.2f, RecordingGles20.uniforms.get("uEyeScale"), 0f);
        assertEquals(0.8f, RecordingGles20.uniforms.get("uBrightness"), 0f);
    }

    @Test
    public void stickerTapLoadsItsLayersAndSoundAndNoneClearsIt() {
        // The sticker under test is the first entry of the app's own sticker category. Its sound
        // path is found by loading that entry's package the same way the bundled test packages are
        // loaded.
        StickerClickDispatcher dispatcher = ReflectionHelpers.getField(activity, "stickerClickDispatcher");
        StickerDetailEntity bunny = PluginContextUtils.getStickerCategory(activity.getPackageName()).getD().get(0);
        String sound = StickerHost.load(null, PathUtils.resolvePath(bunny.getN()), true).getSoundResource().getAudioPath();
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // here the sound is given a 100 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        // A level face (right eye corner at y 100) gives the sticker layers a face to place
        // themselves on.
        view.setFaceInfos(new FaceInfo[]{StickerTransformsTest.face(100)});
        // Baseline draw count with a face present but no sticker selected.
        int plain = drawFrame();

        // After the tap, the sticker is held, the sound state is 1, and each frame makes two more
        // draws than the baseline.
        dispatcher.notifyDetailClicked(null, bunny);
        assertFalse(view.isStickerReleased());
        assertEquals(1, SoundPlayer.state);
        // The ears on the forehead and the nose.
        assertEquals(plain + 2, drawFrame());

        // An entry marked none releases the sticker and sets the sound state to 0, and the draw
        // count falls back to the baseline.
        StickerDetailEntity none = new StickerDetailEntity();
        none.setNone(true);
        dispatcher.notifyDetailClicked(null, none);
        assertTrue(view.isStickerReleased());
        assertEquals(0, SoundPlayer.state);
        assertEquals(plain, drawFrame());

        // A theme pack keeps its stickers as the app does; the app itself stands for the pack.
        ThemeStickerEntity theme = new ThemeStickerEntity();
        // The theme names the app's own package, so the view records that package name and draws
        // the same two extra layers.
        theme.setPkgName(activity.getPackageName());
        theme.setStickerName(bunny.getN());
        dispatcher.notifyThemeClicked(null, theme);
        assertEquals(activity.getPackageName(), view.getStickerPackageName());
        assertEquals(plain + 2, drawFrame());
    }

    @Test
    public void aPlaybackErrorStopsTheStickerSoundWithoutStartingTheRebuiltPlayer() {
        // A player used out of its states throws, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // The sound lasts 1000 ms, with an unknown error scheduled at 100 ms into playback.
        StickerDetailEntity bunny = PluginContextUtils.getStickerCategory(activity.getPackageName()).getD().get(0);
        String sound = StickerHost.load(null, PathUtils.resolvePath(bunny.getN()), true).getSoundResource().getAudioPath();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), info);
        ((StickerClickDispatcher) ReflectionHelpers.getField(activity, "stickerClickDispatcher")).notifyDetailClicked(null, bunny);
        // The tap starts the sound, so the state is 1 before any time passes.
        assertEquals(1, SoundPlayer.state);

        // Idling 200 ms passes the 100 ms error point. The state must be back to 0, and because of
        // the ASSERT behaviour, any call on a player in a state that does not allow it would fail
        // the test.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, SoundPlayer.state);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStickerWithACameraImageLaysItOverThePicture() throws Exception {
        // Writes a package named glow into the app's file directory: an 8x8 PNG and a config that
        // names it as the camera image with type [1] and no layers. Native graphics mode makes
        // compress write real PNG bytes, so decoding them gives a real width.
        File dir = new File(AppDirs.getFilePath("glow"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "frame.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "config.json"))) {
            out.write("{\"camera\": {\"image\": \"frame.png\", \"type\": [1]}, \"layers\": {}}".getBytes("UTF-8"));
        }
        // The entry is marked DOWNLOADED and named after the folder just written.
        StickerDetailEntity glow = new StickerDetailEntity();
        glow.setN("glow");
        glow.setIc(Uri.fromFile(new File(dir, "icon.png")).toString());
        glow.setDownStatus(StickerDetailEntity.DOWNLOADED);
        ((StickerClickDispatcher) ReflectionHelpers.getField(activity, "stickerClickDispatcher")).notifyDetailClicked(null, glow);
        // The overlay bitmap in the view's sticker renderer must be 8 pixels wide, the width of
        // the PNG written above.
        Bitmap overlay = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "stickerRenderer"), "overlayBitmap");
        assertEquals(8, overlay.getWidth());
    }

    @Test
    public void shutterInPhotoModeCapturesTheViewPreviewsItAndSavesIt() throws Exception {
        // This thread keeps calling drawFrame until the flag is set, so frames are drawn while the
        // shutter's work runs on the other loopers.
        final AtomicBoolean captured = new AtomicBoolean();
        Thread gl = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!captured.get()) {
                    drawFrame();
                }
            }
        });
        // The shutter is tapped before the drawing thread starts.
        Finger.tap(activity, activity.findViewById(R.id.btn_record));
        gl.start();
        // Only live loopers whose thread is named FrameTicker are idled, each for 100 ms; every
        // other looper is left alone.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("FrameTicker".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(Duration.ofMillis(100));
            }
        }
        // Setting the flag ends the draw loop, and the join waits for it. No frame is drawn during
        // the assertions, and the main looper then runs the results that were posted to it.
        captured.set(true);
        gl.join();
        shadowOf(getMainLooper()).idle();

        ImageView preview = activity.findViewById(R.id.img_photo_preview);
        // The preview is shown, and its bitmap has the surface size set in setUp.
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap photo = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(320, photo.getWidth());
        assertEquals(480, photo.getHeight());

        // Tapping save starts ShareActivity, and its video_play_path extra must name a non-empty
        // file.
        Finger.tap(activity, activity.findViewById(R.id.img_save_result));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(share.getStringExtra("video_play_path")).length() > 0);
    }
}
