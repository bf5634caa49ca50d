/*
 * Compiles a vertex and a fragment shader into one program, then draws a full-frame quad that
 * samples one texture into whichever framebuffer is bound. Callers call init on the GL thread
 * before any draw, can report the output size, and call destroy to free the program. Subclasses
 * look up their own uniforms in onInit and set them on every draw in onSetUniforms. The static
 * helpers createProgram and toBuffer are shared with the sticker renderer.
 */
package com.velvitra.rotation;

import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * One GL pass: a full-frame quad drawn with a fragment shader that reads the input texture
 * (uniform uTexture at varying vTexCoord). Colour filters, the screen pass and the beauty pass
 * are built on it. All GL calls must run on the GL thread.
 */
public class FaceFilter {

    private static final String TAG = "FaceFilter";

    /**
     * Positions pass through unchanged, so the quad always covers the output. Texture coordinates
     * go through uTexMatrix, which lets a subclass flip or crop the source.
     */
    public static final String VERTEX_SHADER = ""
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * Copies the sampled texel unchanged. The sticker renderer pairs it with its own vertex
     * shader.
     */
    public static final String COPY_SHADER = ""
            + "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final FloatBuffer QUAD = toBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Each texture corner matches the vertex at the same index in QUAD, so (0, 0) lands on the
     * bottom-left corner.
     */
    private static final FloatBuffer QUAD_TEX = toBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    private final String vertexShader;
    private final String fragmentShader;
    protected int program;
    private int positionHandle;
    private int texCoordHandle;
    private int texMatrixHandle;
    private int textureHandle;
    /**
     * Protected, so a subclass can bind a different texture target; draw binds and unbinds
     * whatever is set here.
     */
    protected int textureTarget = GL_TEXTURE_2D;
    protected final float[] texMatrix = new float[16];
    /**
     * Both stay 0 until onOutputSizeChanged is called, and draw then keeps the current viewport.
     */
    protected int outputWidth;
    protected int outputHeight;

    public FaceFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    protected FaceFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        // With the identity matrix, the texture coordinates reach the fragment shader unchanged.
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void init() {
        program = createProgram(vertexShader, fragmentShader);
        positionHandle = glGetAttribLocation(program, "aPosition");
        texCoordHandle = glGetAttribLocation(program, "aTexCoord");
        texMatrixHandle = glGetUniformLocation(program, "uTexMatrix");
        textureHandle = glGetUniformLocation(program, "uTexture");
        // Called after the handles are read, so that a subclass looks up its uniforms in a program
        // that already exists.
        onInit();
    }

    /**
     * Looks up the extra uniforms of a subclass once the program exists.
     */
    protected void onInit() {
    }

    /**
     * Sets the extra uniforms of a subclass before each draw.
     */
    protected void onSetUniforms() {
    }

    public void destroy() {
        // Setting program to 0 makes a second call do nothing. The shaders were already deleted
        // when the program was linked.
        if (program != 0) {
            glDeleteProgram(program);
            program = 0;
        }
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws the texture through this pass into the bound framebuffer.
     */
    public void draw(int textureId) {
        if (outputWidth > 0 && outputHeight > 0) {
            glViewport(0, 0, outputWidth, outputHeight);
        }
        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(textureTarget, textureId);
        glUniform1i(textureHandle, 0);
        glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        // Runs after glUseProgram, so the subclass's uniforms are set on this program.
        onSetUniforms();
        glEnableVertexAttribArray(positionHandle);
        // A stride of 0 means tightly packed pairs of x and y.
        glVertexAttribPointer(positionHandle, 2, GL_FLOAT, false, 0, QUAD);
        glEnableVertexAttribArray(texCoordHandle);
        glVertexAttribPointer(texCoordHandle, 2, GL_FLOAT, false, 0, QUAD_TEX);
        // Four strip vertices form the two triangles of the quad.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(positionHandle);
        glDisableVertexAttribArray(texCoordHandle);
        glBindTexture(textureTarget, 0);
        // Unbinding the texture and the program leaves no state set up for the next pass.
        glUseProgram(0);
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GL_FRAGMENT_SHADER, fragmentSource);
        int program = glCreateProgram();
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        // The shaders can be deleted right after the link, because GL keeps attached shaders until
        // the program itself is deleted.
        glLinkProgram(program);
        glDeleteShader(vertex);
        glDeleteShader(fragment);
        int[] linked = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, linked, 0);
        // A failed link is only logged, and the id is returned in either case.
        if (linked[0] == 0) {
            Log.e(TAG, "program not linked: " + glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        return shader;
    }

    public static FloatBuffer toBuffer(float[] values) {
        // GL reads client arrays from direct memory in native byte order. For example, 8 floats
        // take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put moves the position to the end, so it is reset to 0 for GL to read from the first
        // value.
        buffer.put(values).position(0);
        return buffer;
    }
}
