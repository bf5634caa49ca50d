package com.velvitra.render2;

/**
 * Sizes for sticker placement: the camera frame the face landmarks are measured in, and the
 * surface the stickers are drawn on. The frame fills the surface, so a frame position maps to the
 * same relative position on the surface.
 */
public class Viewport {

    /** Camera frame size, in the landmarks' pixels. */
    public int width;
    public int height;

    /** Drawing surface size. */
    public int screenWidth;
    public int screenHeight;

    /**
     * Frame x to -1 (left edge) .. 1 (right edge).
     */
    public float normalizeX(float x) {
        return 2f * x / width - 1f;
    }

    /**
     * Frame y to -1 (top edge) .. 1 (bottom edge): offscreen frames hold the picture top row
     * first.
     */
    public float normalizeY(float y) {
        return 2f * y / height - 1f;
    }
}
