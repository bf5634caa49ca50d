package com.velvitra.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.velvitra.camera.support.DeviceConfig;
import com.velvitra.frame.FrameData;

import java.io.IOException;
import java.util.List;

/**
 * One opened camera: its preview is set up for an aspect ratio, shown on a CameraPreview, and each
 * preview frame is handed on in a callback buffer. CameraController opens and closes it.
 */
public class CameraFrame implements Camera.PreviewCallback, Camera.ErrorCallback {

    public interface OnFrameListener {

        /**
         * The preview has started with the sizes and angles of this camera.
         */
        void onPreviewConfigured(CameraFrame frame);

        /**
         * A preview frame of the given size; the listener releases it when done.
         */
        void onFrameAvailable(FrameData frame, int width, int height, CameraFrame cameraFrame);
    }

    public interface OnFrameErrorListener {

        /**
         * The camera failed to open or start, or reported an error; code is a Camera error code.
         */
        void onPreviewError(CameraFrame frame, int code, Object extra);
    }

    /**
     * Callback buffers in turn between the camera and the frame listener
     */
    private static final int BUFFER_COUNT = 3;

    private final Camera camera;
    private final int facing;
    private final int sensorAngle;
    private final int displayAngle;
    private final AspectRatio aspectRatio;
    private final int previewWidth;
    private final int previewHeight;
    private volatile OnFrameListener frameListener;
    private volatile OnFrameErrorListener errorListener;

    /**
     * Opens the camera and sets its preview to the size that best fits the ratio (1:1 is shown
     * from a 4:3 preview) and a display of the given short side.
     */
    CameraFrame(int cameraId, AspectRatio aspectRatio, int displayRotation, int displayWidth) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        facing = info.facing;
        sensorAngle = info.orientation;
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so its rotation runs the other way.
            displayAngle = (360 - (info.orientation + displayRotation) % 360) % 360;
        } else {
            displayAngle = (info.orientation - displayRotation + 360) % 360;
        }
        this.aspectRatio = aspectRatio;
        camera = Camera.open(cameraId);
        try {
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(),
                    aspectRatio == AspectRatio.RATIO_16_9 ? 16f / 9 : 4f / 3, displayWidth);
            previewWidth = size.width;
            previewHeight = size.height;
            params.setPreviewSize(previewWidth, previewHeight);
            params.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            String viewAngle = params.get("horizontal-view-angle");
            if (viewAngle != null) {
                DeviceConfig.getInstance().setFov((int) Float.parseFloat(viewAngle));
            }
            camera.setParameters(params);
            camera.setDisplayOrientation(displayAngle);
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
    }

    /**
     * The closest ratio wins; among sizes of that ratio, the one whose short side is nearest the
     * display's width.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, float ratio, int displayWidth) {
        Camera.Size best = null;
        float bestScore = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float score = Math.abs((float) size.width / size.height - ratio) * 100000
                    + Math.abs(size.height - displayWidth);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Shows the preview on the view, starts it with callback buffers and reports the configuration.
     */
    void start(CameraPreview preview, OnFrameListener frameListener, OnFrameErrorListener errorListener)
            throws IOException {
        this.frameListener = frameListener;
        this.errorListener = errorListener;
        camera.setErrorCallback(this);
        preview.bindCamera(this, displayAngle, sensorAngle);
        int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
        preview.requestRefresh();
        if (frameListener != null) {
            frameListener.onPreviewConfigured(this);
        }
    }

    void close() {
        frameListener = null;
        errorListener = null;
        camera.setPreviewCallbackWithBuffer(null);
        camera.setErrorCallback(null);
        camera.stopPreview();
        camera.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        OnFrameListener listener = frameListener;
        if (listener != null) {
            listener.onFrameAvailable(new FrameData(data, camera), previewWidth, previewHeight, this);
        } else {
            camera.addCallbackBuffer(data);
        }
    }

    @Override
    public void onError(int error, Camera camera) {
        OnFrameErrorListener listener = errorListener;
        if (listener != null) {
            listener.onPreviewError(this, error, camera);
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Camera.CameraInfo facing: 0 back, 1 front
     */
    public int getFacing() {
        return facing;
    }

    public int getSensorAngle() {
        return sensorAngle;
    }

    public int getDisplayAngle() {
        return displayAngle;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }
}
