package com.baidu.idl.facesdk;

/**
 * Stand-in for the face SDK's result type (the SDK is a native device library that is not
 * available here): one face found in a frame.
 */
public class FaceInfo {

    /**
     * Landmark points as x, y pairs in frame pixels
     */
    public float[] landmarks;

    /**
     * Head pose in degrees: pitch, yaw, roll
     */
    public float[] headPose;

    public FaceInfo(float[] landmarks, float[] headPose) {
        this.landmarks = landmarks;
        this.headPose = headPose;
    }
}
