package com.velvitra.render;

import com.velvitra.rotation.FaceFilter;

import static android.opengl.GLES20.*;

/**
 * An offscreen framebuffer with a colour texture of the view's size; a filter draws into it and
 * its texture feeds the next pass. Created lazily on the GL thread.
 */
public class FilterChain {

    private final int[] frameBuffer = new int[1];
    private final int[] texture = new int[1];
    private int width;
    private int height;
    private boolean created;

    public void onSizeChanged(int width, int height) {
        if (width != this.width || height != this.height) {
            release();
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Makes this framebuffer the drawing target, creating it first when needed.
     */
    public void bind() {
        if (!created) {
            create();
        }
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer[0]);
        glViewport(0, 0, width, height);
    }

    private void create() {
        glGenTextures(1, texture, 0);
        glBindTexture(GL_TEXTURE_2D, texture[0]);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glGenFramebuffers(1, frameBuffer, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer[0]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture[0], 0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        created = true;
    }

    /**
     * Draws the texture through the filter into this framebuffer.
     */
    public void draw(int textureId, FaceFilter filter) {
        bind();
        glClearColor(0f, 0f, 0f, 1f);
        glClear(GL_COLOR_BUFFER_BIT);
        filter.draw(textureId);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    public int getOutputTexture() {
        return texture[0];
    }

    public void release() {
        if (created) {
            glDeleteFramebuffers(1, frameBuffer, 0);
            glDeleteTextures(1, texture, 0);
            frameBuffer[0] = 0;
            texture[0] = 0;
            created = false;
        }
    }
}
