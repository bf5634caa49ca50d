package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Face layer placed on the forehead, e.g. a hat with its anchor at the bottom.
 */
public class ForeheadRenderer extends StickerRenderer {

    public ForeheadRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getForeheadConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        return getForeheadPoint(info);
    }

}
