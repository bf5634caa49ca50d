package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Screen layer drawn over everything else; it fills the screen or sticks to the edge its anchor names.
 */
public class FullScreenRenderer extends StickerRenderer {

    public FullScreenRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getFullScreenConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        return getFrameCenter(screenSize);
    }

}
