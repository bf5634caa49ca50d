package com.velvitra.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.velvitra.filter.ScreenRenderer;
import com.velvitra.recording.CaptureState;

import java.io.IOException;

/**
 * H.264 track of a Recorder, fed from the GL view: once given the view's EGL context and output
 * texture, it draws each rendered frame into the codec's input surface on a render thread of its
 * own, in a context that shares the view's textures.
 */
public class VideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final float BITS_PER_PIXEL = 0.25f;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final int width;
    private final int height;
    private final int fps;
    private Surface inputSurface;
    private volatile Handler renderHandler;
    private int textureId;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private ScreenRenderer renderer;

    private final Runnable drawFrame = new Runnable() {
        @Override
        public void run() {
            // Draws queued behind a slow one collapse into one: the flag is set once per view frame.
            if (renderer == null || !CaptureState.frameReady) {
                return;
            }
            CaptureState.frameReady = false;
            renderer.draw(textureId, width, height);
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, System.nanoTime());
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
    };

    public VideoEncoder(Recorder recorder, MediaEncoderListener listener, int width, int height, int fps) {
        super(recorder, listener);
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BITS_PER_PIXEL * fps * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
    }

    /**
     * Called on the view's GL thread with its current context and the texture it shows.
     */
    public void setEglContext(final EGLContext sharedContext, int textureId) {
        if (!recording || renderHandler != null) {
            return;
        }
        this.textureId = textureId;
        HandlerThread thread = new HandlerThread("VideoRender");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setUpEgl(sharedContext);
            }
        });
        renderHandler = handler;
    }

    /**
     * Called on the view's GL thread after each frame it has drawn.
     */
    public void frameAvailable() {
        Handler handler = renderHandler;
        if (handler != null) {
            // The frame must be complete before the render thread reads the texture.
            GLES20.glFinish();
            handler.post(drawFrame);
        }
    }

    private void setUpEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        renderer = new ScreenRenderer();
        renderer.setRenderMode(ScreenRenderer.RenderMode.NONE);
    }

    private void releaseEgl() {
        renderer = null;
        if (eglDisplay != null) {
            // The display is shared with the view, so it is left initialised.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
        }
    }

    @Override
    protected void encode() {
        // Frames reach the codec through its input surface.
    }

    @Override
    protected void endInput() {
        codec.signalEndOfInputStream();
    }

    /**
     * Stops drawing before the stream is ended.
     */
    @Override
    void stopRecording() {
        Handler handler = renderHandler;
        renderHandler = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseEgl();
                }
            });
            handler.getLooper().quitSafely();
            try {
                handler.getLooper().getThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.stopRecording();
        if (inputSurface != null) {
            inputSurface.release();
        }
    }
}
