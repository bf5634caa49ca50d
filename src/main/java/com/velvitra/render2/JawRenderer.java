/*
 * A face layer of a sticker package, set up from the package's jaw config and anchored at the jaw
 * point the base class computes from each face.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer placed between the mouth and the chin, e.g. a beard.
 */
public class JawRenderer extends StickerRenderer {

    public JawRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getJawConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        // Only the face info is passed on, so the point follows the face.
        return getJawPoint(info);
    }

}
