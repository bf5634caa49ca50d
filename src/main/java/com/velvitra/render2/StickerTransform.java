/*
 * Builds model-view-projection matrices for one sticker layer. setup records a translation
 * normalized by the Viewport, private copies of the projection and view matrices, the head pose,
 * the layer size, the face transform data and the config. buildScreenMatrix makes a screen-filling
 * matrix for the layer, anchored to an edge by moving the camera. computeMvpMatrix composes the
 * head rotations, the face-driven scale and the translation. buildScreenMatrix overwrites the
 * stored view copy, so a later computeMvpMatrix on the same object uses that camera. Both methods
 * return one of the internal buffers, which the next call overwrites.
 */
package com.velvitra.render2;

import android.opengl.Matrix;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.Anchor;
import com.velvitra.sticker.model.StickerConfig;
import com.velvitra.sticker.transform.StickerTransforms;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

public class StickerTransform {
    /**
     * setup stores clones of the caller's arrays, so setLookAtM in buildScreenMatrix writes only
     * into this object's copy.
     */
    private float[] projectionMatrix, viewMatrix;
    /**
     * swapMatrixBuffers exchanges resultMatrix and mvpMatrix after each product, and tempMatrix
     * holds each single rotation, scale or translation.
     */
    private float[] resultMatrix = new float[16];
    private float[] tempMatrix = new float[16];
    private float[] mvpMatrix = new float[16];

    private StickerConfig layerConfig;
    /**
     * Kept from an earlier setup when the latest face is null.
     */
    private float headPitch, headYaw, headRoll;
    private float translateX, translateY, translateZ;
    protected TransformParams faceData;

    private Viewport screenSize;
    private int layerWidth, layerHeight;

    public StickerTransform(float x, float y, float z, float[] projectionMatrix, float[] viewMatrix, FaceInfo faceInfo,
                            int layerWidth, int layerHeight, TransformParams faceData, Viewport screenSize, StickerConfig config) {
        setup(x, y, z, projectionMatrix, viewMatrix, faceInfo, layerWidth, layerHeight, faceData, screenSize, config);
    }

    public void setup(float x, float y, float z, float[] projectionMatrix, float[] viewMatrix, FaceInfo faceInfo,
                      int layerWidth, int layerHeight, TransformParams faceData, Viewport screenSize, StickerConfig config) {

        // x and y go through the Viewport's normalizers, and z is stored unchanged.
        translateX = screenSize.normalizeX(x);
        translateY = screenSize.normalizeY(y);
        translateZ = z;

        this.projectionMatrix = projectionMatrix.clone();
        this.viewMatrix = viewMatrix.clone();
        // Without a face the previous head pose is kept.
        if (faceInfo != null) {
            headPitch = faceInfo.headPose[0];
            headYaw = faceInfo.headPose[1];
            headRoll = faceInfo.headPose[2];
        }

        this.layerWidth = layerWidth;
        this.layerHeight = layerHeight;
        this.faceData = faceData;
        this.layerConfig = config;
        this.screenSize = screenSize;

    }

    /**
     * Top and Bottom fit the layer to the screen width, with sy equal to sx. Left and Right fit it
     * to the screen height. Any other anchor stretches each axis on its own: a 1080x2340 screen
     * and a 540x1170 layer give sx = sy = 2.
     */
    public float[] buildScreenMatrix() {
        float sx = 1.0f * screenSize.screenWidth / layerWidth;
        float longerSide = Math.max(screenSize.screenHeight, screenSize.screenWidth);
        float sy;

        // Shift the camera so the layer sticks to the anchored screen edge.
        if (layerConfig.getAnchor() == Anchor.Bottom) {
            // Example: a 1080-wide screen with a 540-wide layer gives sx = sy = 2. A 2340-high
            // screen with a 600-high layer then leaves shift = (2340 - 1200) / 2340 ≈ 0.487.
            sy = sx;
            float shift = (screenSize.screenHeight - sy * layerHeight) * 1.f / longerSide;
            Matrix.setLookAtM(viewMatrix, 0, 0.0f, -shift, 1.000001f, 0.f, -shift, 0.f, 0.f, 1.f, 0.f);
        } else if (layerConfig.getAnchor() == Anchor.Top) {
            sy = sx;
            float shift = (screenSize.screenHeight - sy * layerHeight) * 1.f / longerSide;
            Matrix.setLookAtM(viewMatrix, 0, 0.0f, shift, 1.000001f, 0.f, shift, 0.f, 0.f, 1.f, 0.f);
        } else if (layerConfig.getAnchor() == Anchor.Left) {
            sy = 1.f * screenSize.screenHeight / layerHeight;
            sx = sy;
            float shift = (screenSize.screenWidth - layerWidth * sx) * 1.f / longerSide;
            Matrix.setLookAtM(viewMatrix, 0, shift, 0.f, 1.000001f, shift, 0.f, 0.f, 0.f, 1.f, 0.f);
        } else if (layerConfig.getAnchor() == Anchor.Right) {
            sy = 1.f * screenSize.screenHeight / layerHeight;
            sx = sy;
            float shift = (screenSize.screenWidth - layerWidth * sx) * 1.f / longerSide;
            Matrix.setLookAtM(viewMatrix, 0, -shift, 0.f, 1.000001f, -shift, 0.f, 0.f, 0.f, 1.f, 0.f);
        } else {
            sy = 1.f * screenSize.screenHeight / layerHeight;
            Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 1.000001f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        }

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // The scale is applied after projection times view, so it acts on the layer's own
        // coordinates.
        Matrix.scaleM(mvpMatrix, 0, sx, sy, 1.0f);

        return mvpMatrix;
    }

    /**
     * The product is P·V·Rx(-pitch)·Ry(-yaw)·Rz(roll)·S, with T multiplied on the left at the end.
     * A vertex is therefore scaled, rolled, yawed, pitched, viewed and projected, and only then
     * translated. Without head pose only the roll is applied.
     */
    public float[] computeMvpMatrix(float faceScale, float finalScale) {

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        if (layerConfig != null && layerConfig.isHeadPoseEnabled()) {
            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.rotateM(tempMatrix, 0, -headPitch, 1.0f, 0.0f, 0.0f);
            Matrix.multiplyMM(resultMatrix, 0, mvpMatrix, 0, tempMatrix, 0);
            swapMatrixBuffers();

            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.rotateM(tempMatrix, 0, -headYaw, 0.0f, 1.0f, 0.0f);
            Matrix.multiplyMM(resultMatrix, 0, mvpMatrix, 0, tempMatrix, 0);
            swapMatrixBuffers();
        }

        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.rotateM(tempMatrix, 0, headRoll, 0.0f, 0.0f, 1.0f);
        Matrix.multiplyMM(resultMatrix, 0, mvpMatrix, 0, tempMatrix, 0);
        swapMatrixBuffers();


        // faceData must be non-null here; its landmark scale and the two factors are combined by
        // StickerTransforms.computeFinalScale.
        float scale = StickerTransforms.computeFinalScale(faceData, faceData.scale.getLandmarkScale(),
                faceScale, finalScale);

        Matrix.setIdentityM(tempMatrix, 0);
        // The config scale multiplies both axes: a layer scale of 1.5 with scale 0.8 gives 1.2 on
        // x and y, and a layer scale of exactly 1 leaves the plain scale.
        if (layerConfig.getScale() != 1.0f) {
            Matrix.scaleM(tempMatrix, 0, layerConfig.getScale() * scale, scale * layerConfig.getScale(), 1.0f);
        } else {
            Matrix.scaleM(tempMatrix, 0, scale, scale, 1.0f);
        }
        Matrix.multiplyMM(resultMatrix, 0, mvpMatrix, 0, tempMatrix, 0);
        swapMatrixBuffers();


        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.translateM(tempMatrix, 0, translateX, translateY, translateZ);
        // The translation is multiplied on the left, after projection, so translateX and
        // translateY move the layer in normalized screen units rather than rotating with the head.
        Matrix.multiplyMM(resultMatrix, 0, tempMatrix, 0, mvpMatrix, 0);
        swapMatrixBuffers();

        return mvpMatrix;
    }

    // Makes the latest product the current matrix and reuses the old one as scratch.
    private void swapMatrixBuffers() {
        float[] result = resultMatrix;
        resultMatrix = mvpMatrix;
        mvpMatrix = result;
    }

}
