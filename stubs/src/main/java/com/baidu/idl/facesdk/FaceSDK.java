package com.baidu.idl.facesdk;

import android.content.Context;

/**
 * Stand-in for the face SDK, a native device library that is not available here. It keeps the
 * model choice and the frame it is handed, like the library's entry points, but runs no
 * detection: it never reports a face.
 */
public class FaceSDK {

    /**
     * Landmark models the library can align with
     */
    public enum AlignMethodType {
        SDM_7PTS, CDNN
    }

    private static AlignMethodType alignMethod;
    private static byte[] image;
    private static int imageWidth, imageHeight;

    /**
     * Loads the model for the given align method; returns 0 on success.
     */
    public static synchronized int initModel(Context context, AlignMethodType type) {
        alignMethod = type;
        return 0;
    }

    /**
     * Hands over the next frame (NV21, its luminance plane first); null drops the current one.
     */
    public static synchronized void setImage(byte[] data, int width, int height) {
        image = data;
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Finds the faces in the current frame, turned upright by the given angle, and aligns them with
     * the loaded model. Landmarks are reported in the coordinates of the upright frame; null when
     * no frame of that size is held.
     */
    public static synchronized FaceInfo[] detect(int width, int height, int angle) {
        if (image == null || width != imageWidth || height != imageHeight) {
            return null;
        }
        return new FaceInfo[0];
    }
}
