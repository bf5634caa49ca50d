package com.velvitra.recording;

/**
 * Shared flag between the GL view and the recorder: set once a rendered frame is ready for the
 * video encoder.
 */
public class CaptureState {

    public static volatile boolean frameReady = false;
}
