package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer placed on the right cheek, between the eye's outer corner and the mouth corner.
 */
public class RightCheekRenderer extends StickerRenderer {

    public RightCheekRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getRightCheekConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        return getRightCheekPoint(info);
    }

}
