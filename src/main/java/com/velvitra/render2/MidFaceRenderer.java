/*
 * A face layer of a sticker package, set up from the package's mid-face config and placed at the
 * point the base class finds from each face.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer placed at the nose tip.
 */
public class MidFaceRenderer extends StickerRenderer {

    public MidFaceRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getMidFaceConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        // Only the face info decides where it goes.
        return getMidFacePoint(info);
    }

}
