/*
 * Shows the camera preview through OpenGL and draws stickers, an optional face filter and the
 * on-screen image for each frame, and can also feed a video encoder and return a still capture.
 * Camera frames arrive in a SurfaceTexture. onDrawFrame passes that texture to the sticker
 * renderer, then runs the result through the filter chain when a filter is set, and draws the
 * final texture to the default framebuffer. Other threads hand work to the GL thread through two
 * locked FIFO queues. Actions in glQueue run before drawing, and actions in renderQueue run just
 * after the screen draw. initialize must run first, because it installs the renderer and creates
 * the sticker renderer and filter chain that later calls use.
 */
package com.velvitra.sticker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.idl.facesdk.FaceInfo;
import com.camera.snapfliter.R;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.VelviTraApp;
import com.velvitra.camera.CameraFrame;
import com.velvitra.camera.CameraPreview;
import com.velvitra.camera.FrameSizeListener;
import com.velvitra.encoder.VideoEncoder;
import com.velvitra.filter.ScreenRenderer;
import com.velvitra.rotation.FaceFilter;
import com.velvitra.rotation.FilterFactory;
import com.velvitra.recording.CaptureState;
import com.velvitra.render.VelviTraRenderer;
import com.velvitra.render.FilterChain;
import com.velvitra.render.FilterChangeListener;
import com.velvitra.sticker.transform.StateListener;
import com.velvitra.utils.BitmapUtils;
import com.velvitra.utils.DisplayUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, CameraPreview {

    /**
     * A horizontal drag must go further than 60 dp, converted to pixels, before a swipe switches
     * the filter.
     */
    private static final int SWIPE_THRESHOLD = DisplayUtils.dpToPx(60.0F);
    /**
     * Actions run on the GL thread before a frame is drawn
     */
    private final Queue<Runnable> glQueue = new LinkedList<>();
    /**
     * Actions run on the GL thread after a frame has been drawn to the screen
     */
    private final Queue<Runnable> renderQueue = new LinkedList<>();
    /**
     * Identifier of the camera frames texture
     */
    private int cameraTextureId = -1;
    /**
     * Set once the camera has delivered a frame; cleared when drawing is stopped
     */
    private volatile boolean frameAvailable = false;
    /**
     * ID of active filter texture
     */
    private int filterTextureId;
    private Camera camera;
    /**
     * Replaced each time setUpSurfaceTexture's queued action runs, and the previous texture is
     * released first.
     */
    private SurfaceTexture surfaceTexture = null;
    private int viewWidth;
    private int viewHeight;
    private int previewWidth;
    private int previewHeight;
    /**
     * Set once the GL surface has been created
     */
    private boolean surfaceReady;
    /**
     * Set when a refresh has been requested
     */
    private boolean needsRefresh;
    private FrameSizeListener frameSizeListener;
    /**
     * Screen renderer so we can present the filtered frames
     */
    private ScreenRenderer screenRenderer;
    /**
     * Stickers renderer
     */
    private VelviTraRenderer stickerRenderer;
    /**
     * Video encoder recording output frames
     */
    private VideoEncoder videoEncoder;
    /**
     * Filter currently being applied to the input frames
     */
    private FaceFilter currentFilter;
    /**
     * Chain of filter in a pipeline
     */
    private FilterChain filterChain;
    /**
     * Matrices for screen rendering
     */
    private float[] projectionMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    /**
     * Latest face detection results, handed to the sticker renderer on every drawn frame. reset
     * and release set this to null.
     */
    private FaceInfo[] faceInfos;
    private int touchStartX;
    /**
     * Limits a gesture to one filter switch. ACTION_DOWN clears it.
     */
    private boolean filterSwitched = false;
    private FilterChangeListener filterChangeListener;
    private int frameCount = 0;
    private long startTime = System.currentTimeMillis();
    private String[] filterNames;
    private SurfaceListener surfaceListener;

    public CameraGLSurfaceView(Context context) {
        super(context);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * GLSurfaceView requires the client version and config chooser to be set before setRenderer.
     * The config asks for 8-bit RGBA, a 16-bit depth buffer and no stencil. In continuous mode
     * onDrawFrame runs again and again, so queued actions are picked up without extra render
     * requests.
     */
    public void initialize(StateListener listener) {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(this);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        requestRender();
        filterNames = getContext().getResources().getStringArray(R.array.filter_name);
        // Setup stickers renderer
        stickerRenderer = new VelviTraRenderer(this, listener);
        // Setup filter drawer
        filterChain = new FilterChain();
    }

    /**
     * Once this is cleared, onDrawFrame still runs queued actions but draws nothing until the
     * SurfaceTexture listener reports the next camera frame.
     */
    public void stopDrawing() {
        frameAvailable = false;
    }

    public void reset() {
        faceInfos = null;
        stopDrawing();
    }

    @Override
    public void onPause() {
        // The filter, sticker framebuffer and chain are released after the GL thread pauses.
        // onSurfaceCreated initialises currentFilter again when the surface comes back.
        super.onPause();
        if (currentFilter != null) {
            currentFilter.destroy();
        }
        stickerRenderer.releaseFramebuffer();
        filterChain.release();
        frameAvailable = false;
    }

    public void markSurfaceReady() {
        surfaceReady = true;
    }

    @Override
    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public void requestRefresh() {
        needsRefresh = true;
    }

    @Override
    public void setFrameSizeListener(FrameSizeListener listener) {
        frameSizeListener = listener;
    }

    /**
     * The angles are not used. Attaching the preview texture is deferred to the next drawn frame,
     * and failures there are printed rather than thrown from this method.
     */
    @Override
    public void bindCamera(CameraFrame cameraFrame, int displayAngle, int sensorAngle)
            throws IOException {
        camera = cameraFrame.getCamera();
        setUpSurfaceTexture(camera);
    }

    /**
     * Takes the camera frame size as shown (portrait) and measures the view to its ratio.
     */
    public void setCameraFrameSize(int width, int height) {
        // Layout is requested through post so that onMeasure recomputes the height on the UI
        // thread from the new ratio.
        setPreviewSize(width, height);
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public void notifySizeChanged() {
        // Runs on the GL thread. frameSizeListener must already be set.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                frameSizeListener.onFrameSizeChanged(getWidth(), getHeight());
                requestRender();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int currX = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                filterSwitched = false;
                touchStartX = currX;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = currX - touchStartX;
                int index = VelviTraApp.filterIndex;
                if (!filterSwitched && filterNames != null && filterNames.length > 0
                        && Math.abs(deltaX) > SWIPE_THRESHOLD) {
                    if (deltaX > SWIPE_THRESHOLD) {
                        index--;
                    } else if (deltaX < -SWIPE_THRESHOLD) {
                        index++;
                    }
                    int n = filterNames.length;
                    // Double modulo keeps the result in 0..n-1 even when index goes negative;
                    // with n = 5 and index = -1, (-1 % 5) is -1, plus 5 gives 4, and 4 % 5 is 4,
                    // so a swipe right from the first filter wraps to the last.
                    VelviTraApp.filterIndex = ((index % n) + n) % n;
                    if (filterChangeListener != null) {
                        filterChangeListener.onFilterSelected(VelviTraApp.filterIndex);
                        EventTracker.logEvent("Operation", "Action_Filter_SWITH", filterNames[VelviTraApp.filterIndex]);
                    }
                    setFilter(FilterFactory.create(VelviTraApp.getAppContext(),
                            filterNames[VelviTraApp.filterIndex]));
                    filterSwitched = true;
                    // This break exits only when a switch happened. Otherwise control falls
                    // through to default, which also just breaks.
                    break;
                }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The height follows the preview ratio. For example, width 1080 with a 720x1280 preview
        // gives 1080 * 1280 / 720 = 1920. Before any preview size is set, the spec size is used
        // unchanged.
        if (previewWidth != 0 && previewHeight != 0) {
            height = (int) (1f * width * previewHeight / previewWidth);
            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Blocks the caller until the GL thread runs the action right after the next screen draw, so
     * it must not be called on the GL thread, which would wait on itself. If the wait is
     * interrupted, it returns null.
     */
    public Bitmap captureBitmap() {
        final Bitmap[] result = new Bitmap[1];
        final CountDownLatch latch = new CountDownLatch(1);
        queueRenderAction(new Runnable() {
            @Override
            public void run() {
                // Four bytes per RGBA pixel, so a 1080x1920 surface needs 8,294,400 bytes.
                ByteBuffer buffer = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4);
                ((Buffer) buffer).position(0);
                // Reads framebuffer 0, which holds the frame just drawn. glReadPixels returns rows
                // starting at the bottom of the surface, and the bitmap is then passed through
                // rotateBitmap with 180.
                glReadPixels(0, 0, viewWidth, viewHeight,
                        GL_RGBA, GL_UNSIGNED_BYTE, buffer);
                Bitmap newBitmap;
                try {
                    newBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    // After an OutOfMemoryError, one retry follows a GC request. A second failure
                    // is not caught here.
                    System.gc();
                    System.runFinalization();
                    newBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                }
                newBitmap.copyPixelsFromBuffer(buffer);
                ((Buffer) buffer).clear();
                result[0] = BitmapUtils.rotateBitmap(180, true, newBitmap);
                latch.countDown();
            }
        });
        try {
            requestRender();
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }

    public void setStickerBitmap(Bitmap overlayBitmap, int[] blendType, int width, int height, double left, double right,
                                 double top, double bottom) {
        stickerRenderer.setOverlayBitmap(overlayBitmap, blendType, width, height, left, right, top, bottom);
    }

    public void clearOverlayBitmap() {
        stickerRenderer.clearOverlayBitmap();
    }

    public void clearSticker() {
        stickerRenderer.clearSticker();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time a new EGL context exists, so programs, the screen
        // renderer and the current filter are all recreated here. viewWidth and viewHeight still
        // hold earlier values, or 0 on first creation, because onSurfaceChanged runs after this
        // method.
        stickerRenderer.initGlPrograms();
        markSurfaceReady();
        screenRenderer = new ScreenRenderer();
        screenRenderer.setRenderMode(ScreenRenderer.RenderMode.NONE);
        if (frameSizeListener != null) {
            frameSizeListener.onFrameSizeChanged(viewWidth, viewHeight);
        }
        if (currentFilter != null) {
            currentFilter.init();
        }
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_STENCIL_TEST);
        // Blending is left on for all later drawing, and depth and stencil tests stay off because
        // the frame is flat 2D layers.
        glEnable(GL_BLEND);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceReady();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);
        updateProjection(width, height);
        // Resize the sticker renderer and the filter chain
        stickerRenderer.onSurfaceChanged(width, height);
        filterChain.onSizeChanged(width, height);
        this.viewWidth = width;
        this.viewHeight = height;
        //Update our current filter
        if (currentFilter != null) {
            // The filter output height comes from the preview ratio rather than the surface
            // height, matching the measurement in onMeasure.
            final int adjustedHeight = (int) (1f * width * previewHeight / previewWidth);
            currentFilter.onOutputSizeChanged(width, adjustedHeight);
        }
    }

    /**
     * This ratio is also used by onMeasure, onSurfaceChanged and the filter setup queued by
     * setFilter.
     */
    public void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
        stickerRenderer.setPreviewSize(previewWidth, previewHeight);
    }

    /**
     * Update the projection to keep the aspect ratio
     */
    private void updateProjection(int width, int height) {
        // The frustum spans x from -ratio to ratio and y from -1 to 1, with near 1 and far 10. A
        // 1080x1920 surface gives a ratio of 0.5625.
        final float ratio = (float) width / height;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 1, 10);
    }

    /**
     * Set the face filter to be drawn to the display in onscreen render
     */
    public void setFilter(final FaceFilter filter) {
        // Deferred to the GL thread because destroy and init touch GL objects. The old filter is
        // destroyed before the new one is initialised, and filter must not be null.
        queueFrameAction(new Runnable() {
            @Override
            public void run() {
                FaceFilter oldFilter = currentFilter;
                if (oldFilter != null) {
                    oldFilter.destroy();
                }
                currentFilter = filter;
                currentFilter.init();
                int height = (int) (1f * viewWidth * previewHeight / previewWidth);
                currentFilter.onOutputSizeChanged(viewWidth, height);
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // updateTexImage latches the newest camera frame into cameraTextureId. If it throws,
            // the whole frame is skipped, including queued actions.
            if (surfaceTexture != null) {
                surfaceTexture.updateTexImage();
            }
        } catch (final Exception ex) {
            return;
        }
        // Run queued actions on the GL thread
        synchronized (glQueue) {
            // Queued actions run even while no frame is available, so setUpSurfaceTexture can
            // attach the camera before the first frame arrives.
            while (!glQueue.isEmpty()) {
                glQueue.poll().run();
            }
        }
        if (!frameAvailable) {
            glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }
        // Get the updated texture matrix from the SurfaceTexture
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(textureMatrix);
            stickerRenderer.drawFrame(cameraTextureId, faceInfos, textureMatrix, projectionMatrix);
        }
        // Whatever the sticker stage produced becomes the input to the filter stage, and
        // filterTextureId ends up holding the final texture drawn to the screen.
        filterTextureId = stickerRenderer.getTextureId();
        // If the current filter is valid, apply it to the stickers texture output
        if (currentFilter != null) {
            filterChain.draw(filterTextureId, currentFilter);
            filterTextureId = filterChain.getOutputTexture();
        }
        // Render the filtered texture to the onscreen surface
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        screenRenderer.draw(filterTextureId, viewWidth, viewHeight);
        // These actions run after the on-screen draw so that captureBitmap reads the finished
        // image.
        synchronized (renderQueue) {
            while (!renderQueue.isEmpty()) {
                renderQueue.poll().run();
            }
        }
        // If the video encoder is available, render the frame to a recorder surface
        if (videoEncoder != null) {
            // The encoder is notified only after the screen draw, so it sees the same completed
            // frame.
            CaptureState.frameReady = true;
            videoEncoder.frameAvailable();
        }
    }

    public void setFaceInfos(FaceInfo[] faceInfos) {
        this.faceInfos = faceInfos;
    }

    /**
     * Creates the camera texture and attaches it as the camera's preview target
     */
    public void setUpSurfaceTexture(final Camera camera) {
        // Texture creation needs the GL context, so it runs at the start of the next drawn frame.
        queueFrameAction(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                int[] textures = new int[1];
                glGenTextures(1, textures, 0);
                cameraTextureId = textures[0];
                surfaceTexture = new SurfaceTexture(cameraTextureId);
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // The camera may call this from a thread other than the GL thread, which
                        // is why frameAvailable is volatile.
                        frameAvailable = true;
                    }
                });
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set the current sticker
     */
    public void setSticker(String packageName, String stickerId, boolean fromAssets) {
        // Before initialize creates the renderer, this call does nothing.
        if (stickerRenderer != null) {
            stickerRenderer.loadSticker(packageName, stickerId, fromAssets);
        }
    }

    public String getStickerPackageName() {
        // Returns an empty string when no renderer exists.
        return stickerRenderer != null ? stickerRenderer.getPackageName() : "";
    }

    public String getStickerId() {
        return stickerRenderer != null ? stickerRenderer.getStickerId() : "";
    }

    public void resumeStickerSound() {
        if (stickerRenderer != null) {
            stickerRenderer.onResume();
        }
    }

    public void pauseStickerSound() {
        if (stickerRenderer != null) {
            stickerRenderer.onPause();
        }
    }

    public void stopStickerSound() {
        if (stickerRenderer != null) {
            stickerRenderer.onDestroy();
        }
    }

    /**
     * Frees the sticker side only. release handles the filter and listeners.
     */
    public void destroy() {
        clearOverlayBitmap();
        if (stickerRenderer != null) {
            stickerRenderer.release();
        }
    }

    public boolean isStickerReleased() {
        return stickerRenderer == null || stickerRenderer.isReleased();
    }

    /**
     * Runs on the calling thread, not through a queue, and drops the listeners so later callbacks
     * are skipped.
     */
    public void release() {
        if (currentFilter != null) {
            currentFilter.destroy();
        }
        faceInfos = null;
        surfaceListener = null;
        filterChangeListener = null;
    }

    public void queueFrameAction(Runnable renderAction) {
        // The lock is needed because UI-thread callers add actions while the GL thread drains the
        // queue in onDrawFrame. Actions run in FIFO order.
        synchronized (glQueue) {
            glQueue.add(renderAction);
        }
    }

    public void queueRenderAction(Runnable renderAction) {
        // Drained right after the screen draw, under the same lock.
        synchronized (renderQueue) {
            renderQueue.add(renderAction);
        }
    }

    public void setVideoEncoder(final VideoEncoder encoder) {
        // Runs on the GL thread so that eglGetCurrentContext returns this view's context for the
        // encoder to share. It passes the filterTextureId current at that moment. Passing null
        // stops encoder notifications.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (encoder != null) {
                        encoder.setEglContext(EGL14.eglGetCurrentContext(), filterTextureId);
                    }
                    videoEncoder = encoder;
                }
            }
        });
    }

    public void setIsBeauty(boolean isBeauty) {
        // Forwarded directly on the calling thread, and requires initialize to have run.
        stickerRenderer.setBeautyOn(isBeauty);
    }

    public void setFilterChangeListener(FilterChangeListener filterChangeListener) {
        this.filterChangeListener = filterChangeListener;
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    /**
     * Called on the GL thread at the end of onSurfaceCreated, after the current filter has been
     * initialised.
     */
    public interface SurfaceListener {
        void onSurfaceReady();
    }
}
