package com.velvitra.rotation;

import android.content.Context;

/**
 * Builds the colour filter for an entry of the filter_name array; one fragment shader per entry.
 */
public class FilterFactory {

    private static final String HEAD = ""
            + "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(uTexture, vTexCoord);\n"
            + "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n";

    private static final String TAIL = ""
            + "    gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    /**
     * filter_name entry and the lines that change the colour c (l is its luminance).
     */
    private static final String[][] FILTERS = {
            {"original", ""},
            {"natural", "    c.rgb = mix(c.rgb, smoothstep(0.0, 1.0, c.rgb), 0.3) * 1.03;\n"},
            {"warm", "    c.rgb = c.rgb * vec3(1.12, 1.02, 0.85);\n"},
            {"cool", "    c.rgb = c.rgb * vec3(0.85, 1.0, 1.15);\n"},
            {"sepia", "    c.rgb = vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)),"
                    + " dot(c.rgb, vec3(0.349, 0.686, 0.168)), dot(c.rgb, vec3(0.272, 0.534, 0.131)));\n"},
            {"mono", "    c.rgb = vec3(l);\n"},
            {"vivid", "    c.rgb = mix(vec3(l), c.rgb, 1.5);\n"},
            {"fade", "    c.rgb = mix(vec3(0.3), mix(vec3(l), c.rgb, 0.7), 0.8);\n"},
    };

    private static String currentName = "";

    /**
     * An unknown name gives the unchanged picture.
     */
    public static FaceFilter create(Context context, String name) {
        currentName = name;
        String body = "";
        for (String[] filter : FILTERS) {
            if (filter[0].equalsIgnoreCase(name)) {
                body = filter[1];
            }
        }
        return new FaceFilter(HEAD + body + TAIL);
    }

    public static String getCurrentName() {
        return currentName;
    }
}
