/*
 * Holds the two scale factors StickerTransforms computes for a face: screen width over camera
 * frame width, and face size on screen over the sticker's base face width.
 */
package com.velvitra.sticker.transform;

/**
 * sticker缩放比例布局类.
 */
public class StickerScale {

    private float landmarkScale;

    private float stickerScale;

    public float getLandmarkScale() {
        return landmarkScale;
    }

    public void setLandmarkScale(final float landmarkScale) {
        this.landmarkScale = landmarkScale;
    }

    /**
     * Sticker缩放点
     * @param stickerScale Scale
     */
    public void setStickerScale(final float stickerScale) {
        this.stickerScale = stickerScale;
    }

    @Override
    public String toString() {
        return "Scale{"
                + "mLandMarkScale=" + landmarkScale
                + ", mStickerScale=" + stickerScale
                + '}';
    }
}
