/*
 * Stores the time of the last watermark removal as an 8-byte long in wm.dat under the app's files
 * directory, and answers whether that removal is less than seven days old. saveTimestamp
 * overwrites the file with the current time, and isValid reads it back with the same big-endian
 * ByteBuffer encoding, so the two must stay in step.
 */
package com.velvitra.watermark;

import com.velvitra.app.VelviTraApp;
import com.velvitra.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class WatermarkExpiryStore {

    public static boolean isValid(){
        String watermarkRemovePath = VelviTraApp.getInstance().getFilesDir().getAbsolutePath();
        FileUtils.createDirectory(watermarkRemovePath);
        String filepath = watermarkRemovePath + File.separator + "wm.dat";
        if (!FileUtils.exists2(filepath)) {
            //没有找到时间戳的存储文件 说明水印仍然显示
            return false;
        }
        byte[] bytes = FileUtils.readFileBytes(new File(filepath));
        // An unreadable file counts like a missing one, so the watermark stays.
        if (bytes == null) {
            return false;
        }

        ByteBuffer buffer = ByteBuffer.allocate(8);
        // A file longer than 8 bytes makes put throw BufferOverflowException. A shorter one leaves
        // fewer than 8 bytes after flip, so lastRemoveTime stays 0 and the age check returns
        // false.
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();

        long lastRemoveTime = 0;
        if (buffer.remaining() >= 8) {
            lastRemoveTime = buffer.getLong();
        }

        long now = System.currentTimeMillis();
        // 7 days in milliseconds
        if (now - lastRemoveTime < 604800000L) {
            //还在一周内 隐藏水印
            return true;
        }

        return false;
    }

    public static void saveTimestamp() {
        String watermarkRemovePath = VelviTraApp.getInstance().getFilesDir().getAbsolutePath() +
                File.separator + "wm.dat";
        FileUtils.createFile(watermarkRemovePath);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(watermarkRemovePath);
            outputStream.write(toBytes(System.currentTimeMillis()));
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released even when writing failed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Uses ByteBuffer's default big-endian order, which matches getLong in isValid.
     */
    private static byte[] toBytes(long value) {
        final ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        return buffer.array();
    }
}
