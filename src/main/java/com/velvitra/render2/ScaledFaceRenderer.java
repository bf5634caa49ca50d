/*
 * Places a face sticker layer, built from the package's scaledFace config, at the face centre that
 * the base class derives from the landmarks.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer covering the whole face, centred between the eyes and the mouth.
 */
public class ScaledFaceRenderer extends StickerRenderer {

    public ScaledFaceRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getScaledFaceConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        // Only the face is used. For example, an eye midpoint of (100, 80) and a mouth centre of
        // (100, 140) give (100, 110).
        return getFaceCenterPoint(info);
    }

}
