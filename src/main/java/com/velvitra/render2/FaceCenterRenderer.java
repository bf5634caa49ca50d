package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer placed at the face's centre, halfway from the eyes to the mouth.
 */
public class FaceCenterRenderer extends StickerRenderer {

    public FaceCenterRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getFaceCenterConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        return getFaceCenterPoint(info);
    }

}
