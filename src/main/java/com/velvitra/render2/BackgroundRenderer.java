package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * Screen layer drawn over the camera picture and under the face layers; it fills the screen or sticks to the edge its anchor names.
 */
public class BackgroundRenderer extends StickerRenderer {

    public BackgroundRenderer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getBackgroundConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        return getFrameCenter(screenSize);
    }

}
