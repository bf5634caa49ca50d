package com.velvitra.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.velvitra.network.NetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Returns the asset's text as UTF-8, or null when it can't be read. "{{BASE}}" in it becomes
     * the content server's address, as in the server's own copies.
     */
    public static String readAssetText(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            return new String(readAll(in), "UTF-8").replace("{{BASE}}", NetworkConfig.BASE_URL);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * A null or missing source copies nothing. Returns whether the copy was written.
     */
    public static boolean copyFile(String source, String dest) {
        if (source == null || dest == null || !new File(source).isFile()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            File destFile = new File(dest);
            if (destFile.getParentFile() != null) {
                destFile.getParentFile().mkdirs();
            }
            in = new FileInputStream(source);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Asks the media scanner to add the file, so the gallery shows it.
     */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * A null path deletes nothing.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean exists2(String path) {
        return fileExists(path);
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public static void deleteDirectoryContents(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file.getPath());
            }
            file.delete();
        }
    }

    public static boolean createDirectory(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Creates an empty file, and its parent directories, when it does not exist yet.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the file can't be read.
     */
    public static byte[] readFileBytes(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
