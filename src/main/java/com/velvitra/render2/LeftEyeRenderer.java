/*
 * A face layer of a sticker package, set up from the package's left-eye config and placed at the
 * left eye point the base class finds for each face.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer placed at the left eye (left in the picture).
 */
public class LeftEyeRenderer extends StickerRenderer {

    public LeftEyeRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getLeftEyeConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        // The point comes from the face info alone.
        return getLeftEyePoint(info);
    }

}
