package com.velvitra.render2;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerConfig;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

/**
 * One layer of a sticker package, drawn into the frame on the GL thread.
 */
public interface Renderer {

    /**
     * Creates the layer's GL program and texture in the current GL context.
     */
    void setupProgram();

    /**
     * Draws the layer's current frame. Face layers get the face and its transform; screen layers
     * get null for both.
     */
    void draw(FaceInfo faceInfo, float[] projectionMatrix, float[] viewMatrix, TransformParams params,
              Viewport viewport);

    StickerConfig getConfig();
}
