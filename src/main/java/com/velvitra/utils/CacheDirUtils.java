package com.velvitra.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheDirUtils {

    /**
     * The app's external cache directory when preferred and storage is mounted, else the internal
     * one.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File dir = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
