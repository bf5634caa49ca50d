package com.velvitra.camera;

import java.io.IOException;

/**
 * The view that shows the camera frames.
 */
public interface CameraPreview {

    boolean isSurfaceReady();

    void requestRefresh();

    void setFrameSizeListener(FrameSizeListener listener);

    /**
     * Attaches the opened camera's preview output to this view.
     */
    void bindCamera(CameraFrame cameraFrame, int displayAngle, int sensorAngle) throws IOException;
}
