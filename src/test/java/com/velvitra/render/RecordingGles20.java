package com.velvitra.render;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test shadow of GLES20 (Robolectric's GL draws nothing): gives each uniform name its own
 * location and records the float uniforms set and the draw calls made.
 */
@Implements(GLES20.class)
public class RecordingGles20 {

    private static final List<String> locations = new ArrayList<>();
    public static final Map<String, Float> uniforms = new ConcurrentHashMap<>();
    public static final AtomicInteger draws = new AtomicInteger();

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        if (!locations.contains(name)) {
            locations.add(name);
        }
        return locations.indexOf(name);
    }

    @Implementation
    protected static synchronized void glUniform1f(int location, float x) {
        uniforms.put(locations.get(location), x);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.incrementAndGet();
    }
}
