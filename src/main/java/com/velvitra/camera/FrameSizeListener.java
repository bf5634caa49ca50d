package com.velvitra.camera;

/**
 * Told the size of the surface the camera frames are drawn on, whenever it is (re)created.
 */
public interface FrameSizeListener {

    void onFrameSizeChanged(int width, int height);
}
