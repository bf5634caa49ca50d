package com.velvitra.render;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.render2.StickerManager;
import com.velvitra.rotation.FaceFilter;
import com.velvitra.sticker.transform.StateListener;
import com.velvitra.sticker.view.CameraGLSurfaceView;

import static android.opengl.GLES20.*;

/**
 * Draws each camera frame into an offscreen framebuffer: the camera picture through the beauty
 * pass (BeautyParams), then the layers of the current sticker package and the camera sticker.
 * The framebuffer's texture is what the filter and the screen pass read. The offscreen picture
 * holds its top row first. GL work runs on the view's GL thread; sticker loading on the caller's.
 */
public class VelviTraRenderer {

    private static final String BEAUTY_VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord.xy;\n"
            + "}\n";

    /**
     * vTexCoord is the place in the picture, (0, 0) at its top left. The eyes are enlarged by
     * pulling the samples around each eye towards its centre, the skin is smoothed by averaging
     * neighbours of a similar colour, then lightened (tone) and brightened.
     */
    private static final String BEAUTY_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec2 uFrameSize;\n"
            + "uniform vec4 uEyes;\n"
            + "uniform float uEyeRadius;\n"
            + "uniform float uEyeScale;\n"
            + "uniform float uSmooth;\n"
            + "uniform float uTone;\n"
            + "uniform float uBrightness;\n"
            + "varying vec2 vTexCoord;\n"
            + "vec4 pick(vec2 uv) {\n"
            + "    return texture2D(uTexture, (uTexMatrix * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0)).xy);\n"
            + "}\n"
            + "vec2 warp(vec2 p, vec2 eye) {\n"
            + "    vec2 d = p - eye;\n"
            + "    float r = length(d) / uEyeRadius;\n"
            + "    if (r < 1.0) {\n"
            + "        p = eye + d * (1.0 - uEyeScale * 0.3 * (1.0 - r * r));\n"
            + "    }\n"
            + "    return p;\n"
            + "}\n"
            + "void main() {\n"
            + "    vec2 p = vTexCoord * uFrameSize;\n"
            + "    if (uEyeRadius > 0.0) {\n"
            + "        p = warp(warp(p, uEyes.xy), uEyes.zw);\n"
            + "    }\n"
            + "    vec2 uv = p / uFrameSize;\n"
            + "    vec4 c = pick(uv);\n"
            + "    vec3 sum = c.rgb;\n"
            + "    float total = 1.0;\n"
            + "    for (int i = 0; i < 8; i++) {\n"
            + "        float a = float(i) * 0.785398;\n"
            + "        vec3 n = pick(uv + vec2(cos(a), sin(a)) * 3.0 / uFrameSize).rgb;\n"
            + "        float w = exp(-dot(n - c.rgb, n - c.rgb) * 40.0);\n"
            + "        sum += n * w;\n"
            + "        total += w;\n"
            + "    }\n"
            + "    vec3 col = mix(c.rgb, sum / total, uSmooth);\n"
            + "    col = mix(col, 1.0 - (1.0 - col) * (1.0 - col), uTone * 0.5);\n"
            + "    col += (uBrightness - 0.5) * 0.4;\n"
            + "    gl_FragColor = vec4(clamp(col, 0.0, 1.0), 1.0);\n"
            + "}\n";

    private final StateListener listener;
    private final StickerManager stickerManager;
    private final FilterChain frameBuffer = new FilterChain();
    private final float[] viewMatrix = new float[16];
    private BeautyDrawer beautyDrawer;
    private volatile boolean beautyOn = true;

    private FaceFilter overlayDrawer;
    private final int[] overlayTexture = new int[1];
    private volatile Bitmap overlayBitmap;
    private volatile boolean overlayChanged;
    private int[] overlayType;
    private double overlayLeft;
    private double overlayRight;
    private double overlayTop;
    private double overlayBottom;
    private int width;
    private int height;

    public VelviTraRenderer(CameraGLSurfaceView view, StateListener listener) {
        this.listener = listener;
        stickerManager = new StickerManager(view.getContext(), view);
        stickerManager.setListener(listener);
        // The eye sits just behind the near plane of the view's projection, so at z = 0 the view
        // is 2 units high.
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1.000001f, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    /**
     * Builds the GL programs in a new GL context (on the GL thread).
     */
    public void initGlPrograms() {
        beautyDrawer = new BeautyDrawer();
        beautyDrawer.init();
        overlayDrawer = new FaceFilter(FaceFilter.COPY_SHADER);
        overlayDrawer.init();
        glGenTextures(1, overlayTexture, 0);
        overlayChanged = true;
        // Layers of a loaded sticker get their programs again in this context.
        stickerManager.setupPrograms();
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        frameBuffer.onSizeChanged(width, height);
        stickerManager.setScreenSize(width, height);
    }

    /**
     * The camera frame size the face landmarks are measured in.
     */
    public void setPreviewSize(int width, int height) {
        stickerManager.setImageSize(width, height);
    }

    public void setBeautyOn(boolean beautyOn) {
        this.beautyOn = beautyOn;
    }

    public void drawFrame(int cameraTextureId, FaceInfo[] faceInfos, float[] textureMatrix, float[] projectionMatrix) {
        frameBuffer.bind();
        glClearColor(0f, 0f, 0f, 1f);
        glClear(GL_COLOR_BUFFER_BIT);
        glBlendFunc(GL_ONE, GL_ZERO);
        beautyDrawer.setCameraMatrix(textureMatrix);
        beautyDrawer.draw(cameraTextureId);

        // A newly loaded package gets its programs here, on the GL thread, before it is drawn.
        if (stickerManager.needsProgramSetup()) {
            stickerManager.setupPrograms();
        }
        // Bitmaps are uploaded with premultiplied alpha.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        if (!stickerManager.isReleased()) {
            stickerManager.drawImageLayers(projectionMatrix, viewMatrix);
            if (faceInfos != null) {
                for (FaceInfo faceInfo : faceInfos) {
                    if (faceInfo != null) {
                        stickerManager.drawFaceLayers(faceInfo, projectionMatrix, viewMatrix);
                    }
                }
            }
            stickerManager.drawOverlayLayers(projectionMatrix, viewMatrix);
        }
        drawOverlay();
        glBlendFunc(GL_ONE, GL_ZERO);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * The camera sticker, drawn into its rectangle of the picture.
     */
    private void drawOverlay() {
        Bitmap bitmap = overlayBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (overlayChanged) {
            glBindTexture(GL_TEXTURE_2D, overlayTexture[0]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
            glBindTexture(GL_TEXTURE_2D, 0);
            overlayChanged = false;
        }
        if (overlayType != null && overlayType.length > 0 && overlayType[0] == 1) {
            glBlendFunc(GL_ONE, GL_ONE);
        }
        glViewport((int) (overlayLeft * width), (int) (overlayTop * height),
                (int) ((overlayRight - overlayLeft) * width), (int) ((overlayBottom - overlayTop) * height));
        overlayDrawer.draw(overlayTexture[0]);
        glViewport(0, 0, width, height);
    }

    public int getTextureId() {
        return frameBuffer.getOutputTexture();
    }

    public void releaseFramebuffer() {
        frameBuffer.release();
    }

    /**
     * Lays the camera sticker over the picture between the given edges (fractions of the
     * picture); type[0] 1 adds its colours instead of covering by alpha. The frame size is that of
     * the camera picture it covers.
     */
    public void setOverlayBitmap(Bitmap bitmap, int[] type, int frameWidth, int frameHeight, double left,
                                 double right, double top, double bottom) {
        overlayType = type;
        overlayLeft = left;
        overlayRight = right;
        overlayTop = top;
        overlayBottom = bottom;
        overlayChanged = true;
        overlayBitmap = bitmap;
    }

    public void clearOverlayBitmap() {
        overlayBitmap = null;
    }

    public void loadSticker(String packageName, String stickerId, boolean fromAssets) {
        stickerManager.load(packageName, stickerId, fromAssets);
    }

    /**
     * Takes the current sticker off: its layers are no longer drawn and its sound stops.
     */
    public void clearSticker() {
        stickerManager.stopAudio();
        stickerManager.reset();
        clearOverlayBitmap();
        if (listener != null) {
            listener.onStateChanged(true);
        }
    }

    public String getPackageName() {
        return stickerManager.getPackageName();
    }

    public String getStickerId() {
        return stickerManager.getStickerId();
    }

    public void onResume() {
        stickerManager.resumeAudio();
    }

    public void onPause() {
        stickerManager.pauseAudio();
    }

    public void onDestroy() {
        stickerManager.stopAudio();
    }

    public void release() {
        stickerManager.stopAudio();
        stickerManager.reset();
    }

    /**
     * True while no sticker package is on.
     */
    public boolean isReleased() {
        return stickerManager.isReleased();
    }

    /**
     * The beauty pass: reads the camera's external texture.
     */
    private class BeautyDrawer extends FaceFilter {

        private int frameSizeHandle;
        private int eyesHandle;
        private int eyeRadiusHandle;
        private int eyeScaleHandle;
        private int smoothHandle;
        private int toneHandle;
        private int brightnessHandle;

        BeautyDrawer() {
            super(BEAUTY_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
            textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }

        void setCameraMatrix(float[] textureMatrix) {
            System.arraycopy(textureMatrix, 0, texMatrix, 0, 16);
        }

        @Override
        protected void onInit() {
            frameSizeHandle = glGetUniformLocation(program, "uFrameSize");
            eyesHandle = glGetUniformLocation(program, "uEyes");
            eyeRadiusHandle = glGetUniformLocation(program, "uEyeRadius");
            eyeScaleHandle = glGetUniformLocation(program, "uEyeScale");
            smoothHandle = glGetUniformLocation(program, "uSmooth");
            toneHandle = glGetUniformLocation(program, "uTone");
            brightnessHandle = glGetUniformLocation(program, "uBrightness");
        }

        @Override
        protected void onSetUniforms() {
            BeautyParams params = BeautyParams.getInstance();
            glUniform2f(frameSizeHandle, Math.max(1, params.getFrameWidth()), Math.max(1, params.getFrameHeight()));
            float[] landmarks = params.getLandmarks();
            float eyeRadius = 0f;
            if (beautyOn && landmarks != null && landmarks.length >= 8) {
                // Eye centres from the 7-point landmarks: corners 0, 1 (left) and 2, 3 (right).
                float leftX = (landmarks[0] + landmarks[2]) / 2;
                float leftY = (landmarks[1] + landmarks[3]) / 2;
                float rightX = (landmarks[4] + landmarks[6]) / 2;
                float rightY = (landmarks[5] + landmarks[7]) / 2;
                eyeRadius = (float) Math.hypot(rightX - leftX, rightY - leftY) / 2;
                glUniform4f(eyesHandle, leftX, leftY, rightX, rightY);
            }
            glUniform1f(eyeRadiusHandle, eyeRadius);
            glUniform1f(eyeScaleHandle, params.getEyeScale());
            glUniform1f(smoothHandle, beautyOn ? params.getSmooth() : 0f);
            glUniform1f(toneHandle, beautyOn ? params.getTone() : 0f);
            glUniform1f(brightnessHandle, params.getBrightness());
        }
    }
}
