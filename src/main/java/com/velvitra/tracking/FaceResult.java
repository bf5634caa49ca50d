package com.velvitra.tracking;

/**
 * The frame the tracker handed to the face SDK: its size and the clockwise angle that turns it
 * upright.
 */
public class FaceResult {

    private final int width;
    private final int height;
    private final int angle;

    public FaceResult(int width, int height, int angle) {
        this.width = width;
        this.height = height;
        this.angle = angle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAngle() {
        return angle;
    }
}
