package com.velvitra.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.velvitra.core.init.ContextInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /** Darkens a pressed image by a third. */
    private static final int PRESSED_COLOR = 0x55000000;

    /**
     * Decodes a file path, or else an asset path of the app (e.g. "ad/0.jpg"). Null on failure.
     */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        if (new File(path).isFile()) {
            return BitmapFactory.decodeFile(path);
        }
        return decodeAsset(path);
    }

    public static Bitmap decodeAsset(String path) {
        InputStream in = null;
        try {
            in = ContextInitializer.getContext().getAssets().open(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            FileUtils.close(in);
        }
    }

    /**
     * Decodes dir/fileName from the given assets, or from the file system when source is null.
     * A missing file gives null (the end of a frame sequence). A rejected options.inBitmap throws
     * IllegalArgumentException, so the caller can decode again without reuse.
     */
    public static Bitmap decodeBitmap(String dir, String fileName, AssetManager source,
                                      BitmapFactory.Options options) {
        String path = dir + File.separator + fileName;
        InputStream in = null;
        try {
            in = source != null ? source.open(path) : new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            FileUtils.close(in);
        }
    }

    /**
     * Writes the bitmap as PNG for a ".png" path and as JPEG otherwise. Returns whether it was
     * written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        OutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtils.close(out);
        }
    }

    /**
     * Returns a copy of the photo with the mark drawn in its bottom-right corner, the given
     * distances in from the right and bottom edges.
     */
    public static Bitmap addWatermark(Bitmap source, Bitmap mark, int marginRight, int marginBottom) {
        if (source == null || mark == null) {
            return source;
        }
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(mark, result.getWidth() - mark.getWidth() - marginRight,
                result.getHeight() - mark.getHeight() - marginBottom, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Shrinks the bitmap by scale, then box-blurs it with the given radius. Null in, null out.
     */
    public static Bitmap blur(Bitmap source, int radius, float scale) {
        if (source == null) {
            return null;
        }
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, radius, 1, w);
        boxBlur(tmp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours along one axis: lines of length len, stepped by
     * step, the lines themselves lineStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /**
     * Returns the bitmap shrunk by scale (1 keeps its size) with corners rounded by radius
     * pixels. Null in, null out.
     */
    public static Bitmap createRoundedBitmap(Bitmap source, int radius, int scale) {
        if (source == null) {
            return null;
        }
        int w = Math.max(1, source.getWidth() / scale);
        int h = Math.max(1, source.getHeight() / scale);
        Bitmap scaled = scale == 1 ? source : Bitmap.createScaledBitmap(source, w, h, true);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        return result;
    }

    public static Bitmap rotateBitmap(int degrees, boolean recycleSource, Bitmap source) {
        if (source == null || degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (recycleSource && rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    /**
     * Sets the drawable resource as the view's background; a missing view is skipped.
     */
    public static void loadBackground(Context context, View view, int resId) {
        if (view != null) {
            view.setBackground(ContextCompat.getDrawable(context, resId));
        }
    }

    public static void applyPressedFilter(ImageView view) {
        view.setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
    }

    public static void clearPressedFilter(ImageView view) {
        view.clearColorFilter();
    }
}
