/*
 * Face-anchored sticker layer that takes its settings from the package's top-anchor config and
 * places its sticker at the point getLowerFacePoint returns for the face; the params, viewport and
 * bitmap arguments are ignored.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

public class TopAnchorLayer extends StickerRenderer {

    public TopAnchorLayer(Context context, StickerHost stickerPackage) {
        super(context, stickerPackage, stickerPackage.getTopAnchorConfig());
    }

    @Override
    public PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap) {
        return getLowerFacePoint(info);
    }

}
