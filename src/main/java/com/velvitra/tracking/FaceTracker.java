package com.velvitra.tracking;

import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.velvitra.camera.support.DeviceConfig;

/**
 * Hands each preview frame to the face SDK with the angle that turns it upright for the way the
 * device is held, and brings the faces found back to the frame as the preview shows it (turned by
 * the sensor angle alone).
 */
public class FaceTracker {

    private volatile int width, height, sensorAngle;
    private volatile boolean backFacing;
    private int angle;

    /**
     * Sizes and angles of the camera now open; backFacing for a back camera.
     */
    public void setup(int width, int height, int displayAngle, int sensorAngle, boolean backFacing) {
        this.width = width;
        this.height = height;
        this.sensorAngle = sensorAngle;
        this.backFacing = backFacing;
    }

    /**
     * Hands the frame to the SDK; with enabled false the SDK is left with no frame to search.
     */
    public FaceResult track(byte[] data, boolean enabled) {
        int orientation = DeviceConfig.getInstance().getOrientation();
        angle = backFacing ? (sensorAngle + orientation) % 360 : (sensorAngle - orientation + 360) % 360;
        FaceSDK.setImage(enabled ? data : null, width, height);
        return new FaceResult(width, height, angle);
    }

    /**
     * Moves the landmarks of the faces found in the last tracked frame, which the SDK gives in that
     * frame turned by the tracked angle, to the frame turned by the sensor angle.
     */
    public void updateFaces(FaceInfo[] faces) {
        int turn = (sensorAngle - angle + 360) % 360;
        if (faces == null || turn == 0) {
            return;
        }
        // Size of the upright frame the SDK searched
        int w = angle % 180 == 0 ? width : height;
        int h = angle % 180 == 0 ? height : width;
        for (FaceInfo face : faces) {
            float[] points = face.landmarks;
            for (int i = 0; i + 1 < points.length; i += 2) {
                float x = points[i];
                float y = points[i + 1];
                // Clockwise quarter turns of a w x h frame
                if (turn == 90) {
                    points[i] = h - y;
                    points[i + 1] = x;
                } else if (turn == 180) {
                    points[i] = w - x;
                    points[i + 1] = h - y;
                } else {
                    points[i] = y;
                    points[i + 1] = w - x;
                }
            }
        }
    }
}
