package com.velvitra.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;

/**
 * Opens, switches and closes the camera for a CameraPreview: it keeps the camera id and aspect
 * ratio across reopenings and focuses on a tapped point. Camera ids are those of
 * android.hardware.Camera; the first front camera is the default.
 */
public class CameraController implements FrameSizeListener {

    /**
     * Half the side of a tap's focus area, in the camera's -1000..1000 coordinates
     */
    private static final int FOCUS_AREA_HALF = 100;

    private final Context context;
    private final CameraPreview preview;
    private CameraFrame.OnFrameListener frameListener;
    private CameraFrame.OnFrameErrorListener frameErrorListener;
    private AspectRatio aspectRatio = AspectRatio.RATIO_16_9;
    private CameraFrame frame;
    private int cameraId;
    private int surfaceWidth;
    /**
     * Set when the camera was asked to open before the preview surface existed
     */
    private boolean openPending;

    public CameraController(Context context, CameraPreview preview) {
        this.context = context;
        this.preview = preview;
        preview.setFrameSizeListener(this);
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
    }

    public void setFrameListener(CameraFrame.OnFrameListener listener) {
        frameListener = listener;
    }

    public void setFrameErrorListener(CameraFrame.OnFrameErrorListener listener) {
        frameErrorListener = listener;
    }

    /**
     * Takes effect on the next open.
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Closes the open camera, if any, and opens the given one; a failure goes to the error listener.
     * Before the preview surface exists the open waits for it.
     */
    public synchronized void openCamera(int cameraId) {
        close();
        this.cameraId = cameraId;
        if (!preview.isSurfaceReady()) {
            openPending = true;
            return;
        }
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        int displayWidth = surfaceWidth > 0 ? surfaceWidth : context.getResources().getDisplayMetrics().widthPixels;
        try {
            frame = new CameraFrame(cameraId, aspectRatio, rotation, displayWidth);
            frame.start(preview, frameListener, frameErrorListener);
        } catch (Exception e) {
            e.printStackTrace();
            CameraFrame failed = frame;
            close();
            if (frameErrorListener != null) {
                frameErrorListener.onPreviewError(failed, Camera.CAMERA_ERROR_UNKNOWN, e);
            }
        }
    }

    @Override
    public synchronized void onFrameSizeChanged(int width, int height) {
        surfaceWidth = width;
        if (openPending) {
            openCamera(cameraId);
        }
    }

    public synchronized void close() {
        openPending = false;
        if (frame != null) {
            frame.close();
            frame = null;
        }
    }

    public synchronized void release() {
        close();
        frameListener = null;
        frameErrorListener = null;
    }

    public int getCameraId() {
        return cameraId;
    }

    public synchronized Camera getCamera() {
        return frame != null ? frame.getCamera() : null;
    }

    public synchronized boolean isFocusSupported() {
        if (frame == null) {
            return false;
        }
        Camera.Parameters params = frame.getCamera().getParameters();
        List<String> modes = params.getSupportedFocusModes();
        return params.getMaxNumFocusAreas() > 0 && modes != null
                && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Focuses (and meters, where supported) on the point (x, y) of a view of the given size.
     */
    public synchronized void focusAt(float x, float y, int width, int height) {
        if (frame == null) {
            return;
        }
        // Camera areas run from -1000 to 1000 in the sensor's orientation: undo the view's
        // scale, the display rotation and the front camera's mirror.
        Matrix matrix = new Matrix();
        matrix.setScale(frame.getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(frame.getDisplayAngle());
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
        Matrix toCamera = new Matrix();
        matrix.invert(toCamera);
        float[] point = {x, y};
        toCamera.mapPoints(point);
        int cx = clamp((int) point[0], -1000 + FOCUS_AREA_HALF, 1000 - FOCUS_AREA_HALF);
        int cy = clamp((int) point[1], -1000 + FOCUS_AREA_HALF, 1000 - FOCUS_AREA_HALF);
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(
                new Rect(cx - FOCUS_AREA_HALF, cy - FOCUS_AREA_HALF, cx + FOCUS_AREA_HALF, cy + FOCUS_AREA_HALF), 1000));

        Camera camera = frame.getCamera();
        Camera.Parameters params = camera.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        params.setFocusAreas(areas);
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        camera.cancelAutoFocus();
        camera.setParameters(params);
        camera.autoFocus(null);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
