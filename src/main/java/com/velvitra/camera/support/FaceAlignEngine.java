package com.velvitra.camera.support;

import android.content.Context;

import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;

/**
 * Finds and aligns faces with the face SDK in the frame the tracker last handed it, with one
 * landmark model; the default is CDNN.
 */
public class FaceAlignEngine {

    public FaceAlignEngine(Context context) {
        this(context, FaceSDK.AlignMethodType.CDNN);
    }

    private FaceAlignEngine(Context context, FaceSDK.AlignMethodType type) {
        FaceSDK.initModel(context, type);
    }

    public static FaceAlignEngine create(Context context, FaceSDK.AlignMethodType type) {
        return new FaceAlignEngine(context, type);
    }

    /**
     * Faces in the current frame of the given size, turned upright by angle; null or empty when
     * there is none.
     */
    public FaceInfo[] detect(int width, int height, int angle) {
        return FaceSDK.detect(width, height, angle);
    }
}
