package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLUtils;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.rotation.FaceFilter;
import com.velvitra.sticker.model.Anchor;
import com.velvitra.sticker.model.StickerConfig;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * Base of the sticker layers: draws the layer's current bitmap as a textured quad. A face layer
 * sits at the face point its subclass locates, turned and scaled with the face; a screen layer
 * (no face) fills the screen or sticks to the edge its anchor names.
 * <p>
 * Face points are read from the 7-point landmarks (x, y pairs in frame pixels): 0 left eye outer
 * corner, 1 left eye inner, 2 right eye inner, 3 right eye outer, 4 nose tip, 5 and 6 the mouth
 * corners.
 */
public abstract class StickerRenderer extends StickerBase implements Renderer {

    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    private static final FloatBuffer TEX_COORDS = FaceFilter.toBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    private int program;
    private int mvpHandle;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;
    private final int[] texture = new int[1];
    private Bitmap uploadedBitmap;
    private int uploadedGeneration;

    private FloatBuffer vertices;
    private boolean dirty = true;
    private int quadWidth;
    private int quadHeight;
    private StickerTransform transform;

    public StickerRenderer(Context context, StickerHost stickerPackage, StickerConfig stickerConfig) {
        super(context, stickerPackage, stickerConfig);
    }

    /**
     * Where the layer goes, in camera frame pixels.
     */
    public abstract PointF locate(FaceInfo info, TransformParams params, Viewport screenSize, Bitmap bitmap);

    @Override
    public StickerConfig getConfig() {
        return stickerConfig;
    }

    /**
     * The quad is rebuilt on the next draw, e.g. for a new screen size.
     */
    public void markDirty() {
        dirty = true;
    }

    @Override
    public void setupProgram() {
        program = FaceFilter.createProgram(VERTEX_SHADER, FaceFilter.COPY_SHADER);
        mvpHandle = glGetUniformLocation(program, "uMVPMatrix");
        positionHandle = glGetAttribLocation(program, "aPosition");
        texCoordHandle = glGetAttribLocation(program, "aTexCoord");
        textureHandle = glGetUniformLocation(program, "uTexture");
        glGenTextures(1, texture, 0);
        uploadedBitmap = null;
        dirty = true;
    }

    @Override
    public void draw(FaceInfo info, float[] projectionMatrix, float[] viewMatrix, TransformParams params,
                     Viewport viewport) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        PointF point = locate(info, params, viewport, bitmap);
        if (transform == null) {
            transform = new StickerTransform(point.x, point.y, 0f, projectionMatrix, viewMatrix, info,
                    width, height, params, viewport, stickerConfig);
        } else {
            transform.setup(point.x, point.y, 0f, projectionMatrix, viewMatrix, info,
                    width, height, params, viewport, stickerConfig);
        }
        float[] mvp = info == null ? transform.buildScreenMatrix() : transform.computeMvpMatrix(1f, 1f);
        if (dirty || vertices == null || width != quadWidth || height != quadHeight) {
            vertices = FaceFilter.toBuffer(buildQuad(width, height, viewport.screenHeight,
                    info == null ? Anchor.None : stickerConfig.getAnchor()));
            quadWidth = width;
            quadHeight = height;
            dirty = false;
        }

        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture[0]);
        // Frames of an animation are decoded into the same bitmap, so a new generation means new
        // pixels to upload.
        if (bitmap != uploadedBitmap || bitmap.getGenerationId() != uploadedGeneration) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
            uploadedBitmap = bitmap;
            uploadedGeneration = bitmap.getGenerationId();
        }
        glUniform1i(textureHandle, 0);
        glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0);
        glEnableVertexAttribArray(positionHandle);
        glVertexAttribPointer(positionHandle, 2, GL_FLOAT, false, 0, vertices);
        glEnableVertexAttribArray(texCoordHandle);
        glVertexAttribPointer(texCoordHandle, 2, GL_FLOAT, false, 0, TEX_COORDS);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(positionHandle);
        glDisableVertexAttribArray(texCoordHandle);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /**
     * The bitmap's quad in view units (the view is 2 units high), top row first. The anchor names
     * the edge that sits on the located point; without one the quad is centred on it.
     */
    static float[] buildQuad(int width, int height, int screenHeight, Anchor anchor) {
        float halfWidth = 1f * width / screenHeight;
        float halfHeight = 1f * height / screenHeight;
        float left = -halfWidth;
        float right = halfWidth;
        float top = -halfHeight;
        float bottom = halfHeight;
        if (anchor == Anchor.Top) {
            top = 0f;
            bottom = 2 * halfHeight;
        } else if (anchor == Anchor.Bottom) {
            top = -2 * halfHeight;
            bottom = 0f;
        } else if (anchor == Anchor.Left) {
            left = 0f;
            right = 2 * halfWidth;
        } else if (anchor == Anchor.Right) {
            left = -2 * halfWidth;
            right = 0f;
        }
        return new float[]{left, top, right, top, left, bottom, right, bottom};
    }

    protected static PointF getLandmark(FaceInfo info, int index) {
        return new PointF(info.landmarks[2 * index], info.landmarks[2 * index + 1]);
    }

    private static PointF between(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }

    protected PointF getLeftEyePoint(FaceInfo info) {
        return between(getLandmark(info, 0), getLandmark(info, 1), 0.5f);
    }

    protected PointF getRightEyePoint(FaceInfo info) {
        return between(getLandmark(info, 2), getLandmark(info, 3), 0.5f);
    }

    /**
     * Between the eyes.
     */
    protected PointF getUpperFacePoint(FaceInfo info) {
        return between(getLeftEyePoint(info), getRightEyePoint(info), 0.5f);
    }

    /**
     * The mouth's centre.
     */
    protected PointF getLowerFacePoint(FaceInfo info) {
        return between(getLandmark(info, 5), getLandmark(info, 6), 0.5f);
    }

    protected PointF getMidFacePoint(FaceInfo info) {
        return getLandmark(info, 4);
    }

    /**
     * Halfway from the eyes to the mouth.
     */
    protected PointF getFaceCenterPoint(FaceInfo info) {
        return between(getUpperFacePoint(info), getLowerFacePoint(info), 0.5f);
    }

    /**
     * Above the eyes by 0.6 of the eyes-to-mouth distance.
     */
    protected PointF getForeheadPoint(FaceInfo info) {
        return between(getUpperFacePoint(info), getLowerFacePoint(info), -0.6f);
    }

    /**
     * Below the mouth by half the eyes-to-mouth distance.
     */
    protected PointF getChinPoint(FaceInfo info) {
        return between(getUpperFacePoint(info), getLowerFacePoint(info), 1.5f);
    }

    /**
     * Between the mouth and the chin.
     */
    protected PointF getJawPoint(FaceInfo info) {
        return between(getUpperFacePoint(info), getLowerFacePoint(info), 1.25f);
    }

    protected PointF getLeftCheekPoint(FaceInfo info) {
        return between(getLandmark(info, 0), getLandmark(info, 5), 0.5f);
    }

    protected PointF getRightCheekPoint(FaceInfo info) {
        return between(getLandmark(info, 3), getLandmark(info, 6), 0.5f);
    }

    /**
     * The frame's centre, for the layers that cover the screen.
     */
    protected PointF getFrameCenter(Viewport screenSize) {
        return new PointF(screenSize.width / 2f, screenSize.height / 2f);
    }
}
