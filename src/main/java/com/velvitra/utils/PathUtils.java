package com.velvitra.utils;

import java.io.File;

public class PathUtils {

    /**
     * Asset folder of a bundled or theme sticker: "sticker/" + name.
     */
    public static String resolvePath(String name) {
        return "sticker" + File.separator + name;
    }
}
