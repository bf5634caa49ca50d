/*
 * Drives the camera screen under Robolectric. setUp registers a back camera and a front camera, a
 * microphone source and a 320×480 surface. Each test then presses controls, taps or records, and
 * checks the camera shadow, the recorder and the views. Private fields such as cameraController,
 * recorder and aspectRatio are read by reflection to check state the screen does not expose. Work
 * posted to the main looper only runs when a test idles it, so every action is followed by an idle
 * before its result is checked. Preview frames are handled on a thread named FrameTicker, whose
 * looper tick() advances by hand.
 */
package com.velvitra.app.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.camera.snapfliter.R;
import com.velvitra.Finger;
import com.velvitra.camera.AspectRatio;
import com.velvitra.camera.CameraController;
import com.velvitra.encoder.Recorder;
import com.velvitra.encoder.RecorderTest;
import com.velvitra.render.BeautyParams;
import com.velvitra.sticker.view.CameraGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's camera and video flows. Robolectric runs no GL thread: the tests report the
 * surface as the GL thread would, and draw frames themselves where the screen waits for one.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * Lifecycle handle kept so that tests can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraGLSurfaceView view;

    @Before
    public void setUp() {
        // Camera 0 faces back with its sensor at 90°, and camera 1 faces front at 270°. The 270
        // later read from sensorAngle shows which camera opened.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // Feeds the recorder's AudioRecord from the samples RecorderTest.MIC supplies.
        ShadowAudioRecord.setSource(RecorderTest.MIC);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.face_camera_preview);
        // With no GL thread running, these two calls report surface creation and a 320×480 size
        // directly. The camera only opens once they are made.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 320, 480);
        // Past the focus on the centre that follows the preview's start
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * Returns null once the screen has released its camera, as the pause test expects.
     */
    private Camera camera() {
        return ((CameraController) ReflectionHelpers.getField(activity, "cameraController")).getCamera();
    }

    private Recorder recorder() {
        return ReflectionHelpers.getField(activity, "recorder");
    }

    /**
     * Clicks, then runs pending main-thread work so that whatever the click handler posted is in
     * place before the asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A down and an up at the same point in the view's coordinates, both with event time 0.
     */
    private void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sends a bare ACTION_DOWN to the shutter's own onTouchEvent. The return value tells whether
     * the shutter still handles touches, and it turns false after a preview error.
     */
    private boolean shutterTouchable() {
        return activity.findViewById(R.id.btn_record).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Advances the clock by 100 ms on every live looper whose thread is named FrameTicker, so
     * frames waiting for the next tick get processed. Ticker threads that have ended are skipped.
     */
    private static void tick() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("FrameTicker".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(Duration.ofMillis(100));
            }
        }
    }

    @Test
    public void surfaceReadyOpensTheFrontCameraForTheFirstRatio() {
        // Id 1 is the front camera registered in setUp, so the screen starts on the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        Camera.Size size = camera().getParameters().getPreviewSize();
        // The preview width the screen keeps must equal the size actually set on the camera.
        assertEquals(size.width, (int) ReflectionHelpers.getField(activity, "previewWidth"));
        assertEquals(270, (int) ReflectionHelpers.getField(activity, "sensorAngle"));
        assertSame(AspectRatio.RATIO_16_9, ReflectionHelpers.getField(activity, "aspectRatio"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_aspect_ratio).getVisibility());
        assertTrue(shutterTouchable());
    }

    @Test
    public void screenOpensUncoveredAndItsControlsAndBrightnessBarTakeAFinger() {
        CheckBox mode = activity.findViewById(R.id.cb_shot_mode);
        boolean video = mode.isChecked();
        Finger.tap(activity, mode);
        assertNotEquals(video, mode.isChecked());

        // Drags the preview first, then the brightness bar. Dragging the bar by a quarter of its
        // height must leave brightness at 0.75, within 0.02.
        Finger.drag(activity, view, 10);
        View bar = activity.findViewById(R.id.seekbar_beauty_brightness);
        Finger.drag(activity, bar, bar.getHeight() / 4f);
        assertEquals(0.75f, BeautyParams.getInstance().getBrightness(), 0.02f);

        // The sticker button must open the category layout so that it is shown on screen.
        Finger.tap(activity, activity.findViewById(R.id.btn_show_sticker));
        assertTrue(activity.findViewById(R.id.layout_category).isShown());
    }

    @Test
    public void ratioButtonMovesToTheNextRatioAndReopens() throws Exception {
        Camera first = camera();
        // Set once the click has returned, which ends the drawing thread.
        final AtomicBoolean clicked = new AtomicBoolean();
        // The button first captures the preview, which waits for the GL thread to draw.
        Thread gl = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!clicked.get()) {
                    // Flags a frame as available before every draw, as a new camera frame would.
                    ReflectionHelpers.setField(view, "frameAvailable", true);
                    view.onDrawFrame(null);
                }
            }
        });
        gl.start();
        // Returns only after the thread above has drawn at least once.
        click(R.id.switch_aspect_ratio);
        clicked.set(true);
        // Joined so that no draw runs after the test ends.
        gl.join();
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(camera()).isPreviewing());
        // Ratios cycle in button order, so the ratio after 16:9 is 4:3.
        assertSame(AspectRatio.RATIO_4_3, ReflectionHelpers.getField(activity, "aspectRatio"));
    }

    @Test
    public void switchButtonOpensTheOtherCamera() {
        Camera front = camera();
        click(R.id.switch_camera_mode);
        // The front camera is released before the back one, id 0, opens.
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void tapOnThePreviewFocusesThere() {
        // Taps at x=1, one pixel below the view's top offset, away from the centre where setUp's
        // focus landed.
        tap(view, 1, view.getTop() + 1);
        // Gives delayed focus work on the main looper 200 ms to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // This is the Camera.Area string for the centre region: −100..100 on the −1000..1000 grid,
        // with weight 1000. Any other value means the tap set an area of its own.
        assertNotEquals("(-100,-100,100,100,1000)", camera().getParameters().get("focus-areas"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.focus_iv).getVisibility());
    }

    @Test
    public void previewFramesReachTheTrackerAndGoBackToTheCamera() {
        // Sized at 12 bits per pixel, that is width × height × 3/2; a 640×480 preview would give
        // 460800 bytes.
        byte[] frame = new byte[camera().getParameters().getPreviewSize().width * camera().getParameters().getPreviewSize().height * 3 / 2];
        shadowOf(camera()).invokePreviewCallback(frame);
        // The frame is handled on the ticker's looper. After that, the same buffer must be back
        // among the camera's callback buffers.
        tick();
        assertTrue(shadowOf(camera()).getAddedCallbackBuffers().contains(frame));
        // The next frame comes before the UI thread has run again: it is tracked and handed back too.
        byte[] next = frame.clone();
        shadowOf(camera()).invokePreviewCallback(next);
        // Idles the main thread only now, after the second frame has already arrived.
        shadowOf(getMainLooper()).idle();
        tick();
        assertTrue(shadowOf(camera()).getAddedCallbackBuffers().contains(next));
    }

    @Test
    public void pauseClosesTheCameraAndResumeReopensIt() {
        Camera first = camera();
        // Pausing must release the camera and clear the controller's reference to it.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera());
        controller.resume();
        // Resuming opens a new Camera object rather than reusing the released one.
        assertNotSame(first, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void previewErrorDisablesTheShutter() {
        // With no cameras registered, the switch cannot open one, and the resulting preview error
        // must leave the shutter unresponsive.
        ShadowCamera.clearCameraInfo();
        click(R.id.switch_camera_mode);
        assertFalse(shutterTouchable());
    }

    /**
     * The shutter times its clips, and spaces its starts, by the wall clock.
     */
    private void record(long millis) throws InterruptedException {
        Finger.tap(activity, activity.findViewById(R.id.btn_record));
        Thread.sleep(millis);
        // Runs whatever the tap and the elapsed time posted on the main thread.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void longVideoIsPreviewedSavedAndShared() throws Exception {
        // Flips the shot-mode box so that the shutter starts the recorder.
        activity.findViewById(R.id.cb_shot_mode).performClick();
        // 2100 ms is long enough for the stop below to save the clip, unlike the 100 ms in the
        // short-video test.
        record(2100);
        assertTrue(recorder().isRecording());
        // While recording, the toolbar hides and the cancel button shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cancel_shot).getVisibility());
        String path = recorder().getOutputPath();

        // A second tap on the shutter stops the clip. The screen then drops its recorder, and the
        // file holds data.
        tap(activity.findViewById(R.id.btn_record), 0, 0);
        assertNull(recorder());
        assertTrue(new File(path).length() > 0);
        // Lets the result preview, posted on the main looper, pick up the saved path within a
        // second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(path, shadowOf((android.widget.VideoView) activity.findViewById(R.id.vv_preview)).getVideoPath());

        click(R.id.img_save_result);
        // Saving starts the share screen with the clip's path and a destination path ending in
        // .mp4.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(path, share.getStringExtra("video_play_path"));
        assertTrue(share.getStringExtra("actual_file_path").endsWith(".mp4"));
    }

    @Test
    public void shortVideoIsTooShortAndBringsTheControlsBack() throws Exception {
        activity.findViewById(R.id.cb_shot_mode).performClick();
        record(100);
        tap(activity.findViewById(R.id.btn_record), 0, 0);
        // A too-short clip keeps its recorder but stops recording.
        assertFalse(recorder().isRecording());
        // The toast shown is the too-short string, and the toolbar comes back.
        assertEquals(activity.getString(R.string.shooting_time_to_short), ShadowToast.getTextOfLatestToast());
        // The shutter records from one tap to the next: the message says so.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("tap again"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_toolbar).getVisibility());
    }

    @Test
    public void cancelAndPauseStopTheRecording() throws Exception {
        activity.findViewById(R.id.cb_shot_mode).performClick();
        record(1500);
        Recorder cancelled = recorder();
        // Cancel stops the recorder it held and hides its own button.
        click(R.id.btn_cancel_shot);
        assertFalse(cancelled.isRecording());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_cancel_shot).getVisibility());

        // A fresh recording starts at once; pausing the screen then stops it and drops the
        // recorder.
        record(0);
        Recorder paused = recorder();
        controller.pause();
        assertFalse(paused.isRecording());
        assertNull(recorder());
    }
}
