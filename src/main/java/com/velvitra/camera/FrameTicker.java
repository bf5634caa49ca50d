package com.velvitra.camera;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * Calls its listener at a steady rate on a thread of its own while started.
 */
public class FrameTicker {

    public interface OnTickListener {
        void onFrameTick(FrameTicker ticker);
    }

    private static final int DEFAULT_FPS = 30;

    private final OnTickListener listener;
    private final HandlerThread thread;
    private final Handler handler;
    private volatile long intervalMs = 1000 / DEFAULT_FPS;
    private volatile boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The next tick is timed from this one's start, so a slow listener doesn't lower the rate.
            long next = SystemClock.uptimeMillis() + intervalMs;
            listener.onFrameTick(FrameTicker.this);
            handler.removeCallbacks(this);
            if (running) {
                handler.postAtTime(this, next);
            }
        }
    };

    public FrameTicker(OnTickListener listener) {
        this.listener = listener;
        thread = new HandlerThread("FrameTicker");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setFps(int fps) {
        intervalMs = 1000 / fps;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void release() {
        stop();
        thread.quitSafely();
    }
}
