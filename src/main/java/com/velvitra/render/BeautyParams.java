package com.velvitra.render;

/**
 * Beauty settings shared by the beauty popup (writer) and the GL beauty pass (reader). Every value
 * runs from 0 to 1; brightness 0.5 leaves the picture as it is.
 */
public class BeautyParams {

    private static final BeautyParams INSTANCE = new BeautyParams();

    private volatile float smooth = 0.5f;
    private volatile float brightness = 0.5f;
    private volatile float tone = 0.3f;
    private volatile float eyeScale = 0.3f;
    /**
     * Landmarks of the first face in frame pixels, or null when the eyes are not to be warped.
     */
    private volatile float[] landmarks;
    private volatile int frameWidth;
    private volatile int frameHeight;

    public static BeautyParams getInstance() {
        return INSTANCE;
    }

    public float getSmooth() {
        return smooth;
    }

    public void setSmooth(float smooth) {
        this.smooth = smooth;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getTone() {
        return tone;
    }

    public void setTone(float tone) {
        this.tone = tone;
    }

    public float getEyeScale() {
        return eyeScale;
    }

    public void setEyeScale(float eyeScale) {
        this.eyeScale = eyeScale;
    }

    public float[] getLandmarks() {
        return landmarks;
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }
}
