/*
 * A face layer of a sticker package, set up from the package's right-eye config and placed at the
 * right eye point the base class finds for each face.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer placed at the right eye (right in the picture).
 */
public class RightEyeRenderer extends StickerRenderer {

    public RightEyeRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getRightEyeConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        // The point comes from the face info alone.
        return getRightEyePoint(info);
    }

}
