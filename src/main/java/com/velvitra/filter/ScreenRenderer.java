package com.velvitra.filter;

import android.opengl.Matrix;

import com.velvitra.rotation.FaceFilter;

import static android.opengl.GLES20.*;

/**
 * The last pass: draws the finished frame texture onto the view's own surface. Offscreen frames
 * hold the picture with its top row first, so the pass flips it upright. Built on the GL thread.
 */
public class ScreenRenderer extends FaceFilter {

    public enum RenderMode {
        /** The frame is drawn as it is, filling the view. */
        NONE
    }

    private RenderMode renderMode = RenderMode.NONE;

    public ScreenRenderer() {
        super(COPY_SHADER);
        Matrix.translateM(texMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(texMatrix, 0, 1f, -1f, 1f);
        init();
    }

    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }

    public void draw(int textureId, int width, int height) {
        glViewport(0, 0, width, height);
        glClearColor(0f, 0f, 0f, 1f);
        glClear(GL_COLOR_BUFFER_BIT);
        draw(textureId);
    }
}
