package com.velvitra.sticker.model;

/**
 * A file of a sticker package that is used whole: the sound played while the sticker is on, or
 * the camera sticker, an image laid over the picture between its left, top, right and bottom edges
 * (fractions of the picture, 0 to 1).
 */
public class StickerResource {

    String audioPath;
    String imagePath;
    /**
     * type[0]: 0 lays the image over the picture by its alpha, 1 adds its colours (light effects).
     */
    int[] type = {0};
    double left;
    double top;
    double right = 1;
    double bottom = 1;

    public String getAudioPath() {
        return audioPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int[] getType() {
        return type;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getRight() {
        return right;
    }

    public double getBottom() {
        return bottom;
    }
}
