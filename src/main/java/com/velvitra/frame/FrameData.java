package com.velvitra.frame;

import android.hardware.Camera;

/**
 * One preview frame (NV21) in a camera callback buffer. Releasing it hands the buffer back to the
 * camera for a later frame; only the first release counts.
 */
public class FrameData {

    private final byte[] bytes;
    private final Camera camera;
    private boolean released;

    public FrameData(byte[] bytes, Camera camera) {
        this.bytes = bytes;
        this.camera = camera;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        try {
            camera.addCallbackBuffer(bytes);
        } catch (RuntimeException e) {
            // The camera has been released since; the buffer is dropped with it.
        }
    }
}
