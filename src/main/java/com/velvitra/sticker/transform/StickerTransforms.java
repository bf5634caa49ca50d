/*
 * Turns a detected face into the numbers used to place a sticker over it. computeTransform gathers
 * several values: the roll angle from two landmark points, a tilt matrix from the head pose, and
 * the screen-to-frame and face-to-sticker scales. It also records the face width relative to the
 * sticker's base width, which computeFinalScale later combines with a user scale. The helpers read
 * fixed landmark indices up to 13, and up to 87 for a 144-value set.
 */
package com.velvitra.sticker.transform;

import android.graphics.Camera;
import android.graphics.Matrix;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.camera.support.DeviceConfig;
import com.velvitra.render2.Viewport;

/**
 * 贴纸变形类.
 */
public class StickerTransforms {

    /**
     * Shared by every computeMatrix call; save and restore return it to its untransformed state
     * after each use.
     */
    private static Camera camera = new Camera();

    public static class TransformParams {
        public Viewport frame;

        public int baseFaceWidth;

        public float rotation;

        public float ratio;

        public float faceWidth;

        public Matrix matrix;

        public StickerScale scale;
    }

    /**
     * baseFaceWidth is the face width, in camera-frame pixels, the package's images are drawn for
     * (StickerHost.getFaceWidth); ratio divides the measured face width by it.
     */
    public static TransformParams computeTransform(Viewport frame, FaceInfo faceInfo, int baseFaceWidth) {
        TransformParams transform = new TransformParams();
        transform.frame = frame;
        transform.baseFaceWidth = baseFaceWidth;
        transform.rotation = computeRollAngle(faceInfo);
        transform.matrix = computeMatrix(faceInfo);

        transform.scale = buildScale(frame.screenWidth, baseFaceWidth, faceInfo, frame.width);
        transform.faceWidth = computeFaceSize(faceInfo, 1f);
        // Measured in camera-frame pixels (ratio 1): a face 200 wide over a base width of 100
        // gives 2. The division is in float, so a base width of 0 yields Infinity or NaN instead
        // of throwing.
        transform.ratio = transform.faceWidth / baseFaceWidth;
        return transform;
    }

    /**
     * 机型是否支持的判断.
     * @param faceInfo faceInfo
     * @return boolean
     */
    public static boolean isDeviceSupported(final FaceInfo faceInfo) {
        int fov = DeviceConfig.getInstance().getFov();

        // Depends only on the device's configured field of view and is inclusive at both ends;
        // faceInfo is not read.
        return fov <= 316 && fov >= 45;
    }

    public static float computeFinalScale(final TransformParams transform,
                                  float landmarkScale, float userFaceScale, float finalScale) {
        float faceScale;
        // A user scale of exactly 1 means the measured face ratio is used. For example, finalScale
        // 1.5, landmarkScale 2 and ratio 0.8 give 2.4, while a user scale of 1.2 would give 3.6
        // instead.
        if (userFaceScale == 1f) {
            faceScale = transform.ratio;
        } else {
            faceScale = userFaceScale;
        }
        return finalScale * landmarkScale * faceScale;
    }

    private static float computeRollAngle(final FaceInfo faceInfo) {
        float angle;
        // A 144-value set is read as 72 points and uses points 22 and 43; other sets use points 0
        // and 3. The angle is the arctangent of the slope in degrees, within -90 to 90: points
        // (0,0) and (10,10) give 45. Equal x values give ±90, or NaN if the y values are equal
        // too.
        if (faceInfo.landmarks.length == 144) {
            float x1 = faceInfo.landmarks[44];
            float y1 = faceInfo.landmarks[45];
            float x2 = faceInfo.landmarks[86];
            float y2 = faceInfo.landmarks[87];
            angle = (float) (Math.atan((y2 - y1) / (x2 - x1)) * 180 / Math.PI);
        } else {
            float x1 = faceInfo.landmarks[0];
            float y1 = faceInfo.landmarks[1];
            float x2 = faceInfo.landmarks[6];
            float y2 = faceInfo.landmarks[7];
            angle = (float) (Math.atan((y2 - y1) / (x2 - x1)) * 180 / Math.PI);
        }

        return angle;
    }

    private static StickerScale buildScale(final int screenWidth,
                                           final int stickerWidth, final FaceInfo faceInfo, final int frameWidth) {
        StickerScale stickerScale = new StickerScale();
        // The landmark scale is computed first because it also maps landmarks into screen pixels
        // for the sticker scale.
        stickerScale.setLandmarkScale(computeRatio(screenWidth, frameWidth));
        stickerScale.setStickerScale(computeStickerScale(stickerWidth, faceInfo, stickerScale.getLandmarkScale()));

        return stickerScale;
    }


    /**
     * 获取缩放比例.
     * @param screenWidth 屏幕宽度
     * @param frameWidth 帧宽
     * @return float 比例
     */
    protected static float computeRatio(int screenWidth, int frameWidth) {
        return 1f * screenWidth / frameWidth;
    }

    private static float computeStickerScale(final int stickerSize,
                                             final FaceInfo faceInfo, float ratio) {
        float faceSize = computeFaceSize(faceInfo, ratio);
        return 1f * faceSize / stickerSize;
    }

    /**
     * The face size is the larger of the width across the outer eye and mouth corners divided by
     * 0.7 and the eye-to-mouth height divided by 0.6. For example, a width of 70 and a height of
     * 48 give max(100, 80), which is 100.
     */
    private static float computeFaceSize(final FaceInfo faceInfo, float ratio) {
        int leftEyeX = (int) (faceInfo.landmarks[0] * ratio);
        int leftMouthX = (int) (faceInfo.landmarks[10] * ratio);
        // Each coordinate is scaled and truncated to int. The extremes are chosen so the width
        // spans the outermost x of each eye and mouth pair, and the height runs from the larger
        // eye y to the smaller mouth y.
        int leftX = leftEyeX >= leftMouthX ? leftMouthX : leftEyeX;
        int leftEyeY = (int) (faceInfo.landmarks[1] * ratio);
        int rightEyeY = (int) (faceInfo.landmarks[7] * ratio);
        int eyeY = leftEyeY <= rightEyeY ? rightEyeY : leftEyeY;
        int rightEyeX = (int) (faceInfo.landmarks[6] * ratio);
        int rightMouthX = (int) (faceInfo.landmarks[12] * ratio);
        int rightX = rightEyeX <= rightMouthX ? rightMouthX : rightEyeX;
        int leftMouthY = (int) (faceInfo.landmarks[11] * ratio);
        int rightMouthY = (int) (faceInfo.landmarks[13] * ratio);
        int mouthY = leftMouthY >= rightMouthY ? rightMouthY : leftMouthY;

        int faceWidth = (int) ((rightX - leftX) / 0.7f);
        int faceHeight = (int) ((mouthY - eyeY) / 0.6f);
        return faceWidth > faceHeight ? faceWidth : faceHeight;
    }

    private static Matrix computeMatrix(final FaceInfo faceInfo) {
        Matrix matrix = null;
        if (faceInfo != null) {
            float centerX = faceInfo.landmarks[8];
            float centerY = faceInfo.landmarks[9];
            matrix = new Matrix();
            camera.save();
            camera.rotateX(-faceInfo.headPose[0]);
            camera.rotateY(-faceInfo.headPose[1]);
            camera.getMatrix(matrix);
            // Translating before and after makes the rotation pivot on landmark point 4 instead of
            // the origin.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
            camera.restore();
        }
        return matrix;
    }

}
