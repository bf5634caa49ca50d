/*
 * Decodes and caches one current frame bitmap per sticker config key, advancing frame sequences
 * each time a frame is decoded. setup must be called before preload, which queues a pass over
 * every renderer on a private HandlerThread. getBitmap returns the cached frame and decodes on the
 * caller's thread only when none is usable. Three concurrent maps keyed by config key hold the
 * current bitmap, its frame index and, once learned, the frame count; clearCache empties all
 * three.
 */
package com.velvitra.sticker.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.velvitra.render2.Renderer;
import com.velvitra.sticker.model.StickerConfig;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.utils.BitmapUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sticker Bitmap加载器
 */
public class StickerBitmapLoader {
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built loader.
     */
    private static volatile StickerBitmapLoader instance;

    private Locale locale;

    private HandlerThread thread;

    private Handler handler;

    protected StickerHost host;

    private List<Renderer> items;

    private Map<String, Bitmap> bitmapCache;

    /**
     * While a sequence's frame count is unknown, this holds the next index to try. Once the count
     * is known, it holds the index of the cached frame.
     */
    private Map<String, Integer> frameIndexes;

    /**
     * Set once the first missing frame is found; a key with no entry here is still being counted.
     */
    private Map<String, Integer> frameCounts;

    /**
     * Only the latest preload task runs to completion; an older one stops when it sees it is no
     * longer this value.
     */
    private volatile Runnable pendingTask;

    private boolean cancelled;

    private StickerBitmapLoader() {
        init();
    }

    public static StickerBitmapLoader getInstance() {
        if (instance == null) {
            synchronized (StickerBitmapLoader.class) {
                if (instance == null) {
                    instance = new StickerBitmapLoader();
                }
            }
        }
        return instance;
    }

    protected void init() {
        locale = Locale.ENGLISH;
        thread = new HandlerThread("StickerLoadMgr_ht");
        thread.start();
        handler = new Handler(thread.getLooper());
        bitmapCache = new ConcurrentHashMap<>();
        frameIndexes = new ConcurrentHashMap<>();
        frameCounts = new ConcurrentHashMap<>();
    }

    public void setup(List<Renderer> items, StickerHost host) {
        this.host = host;
        this.items = items;
    }

    public void preload(final String packagePath) {
        if (items == null || items.size() == 0 || this.host == null || handler == null) {
            return;
        }

        // A queued task that hasn't started is dropped, and one already running stops at its next
        // renderer check.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }

        pendingTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap frame;
                    for (Renderer renderer : items) {
                        if (cancelled || pendingTask != this) {
                            return;
                        }
                        StickerConfig config = renderer.getConfig();
                        if (config == null) {
                            continue;
                        }
                        int frameCount = 0;
                        Integer storedCount = frameCounts.get(config.getKey());

                        if (storedCount != null) {
                            frameCount = storedCount;
                        }

                        // Only sequences counted at exactly one frame, with a usable cached
                        // bitmap, are skipped. Every other config gets its next frame decoded.
                        if (frameCount == 1) {
                            frame = bitmapCache.get(config.getKey());
                            if (frame != null && !frame.isRecycled()) {
                                continue;
                            }
                        }
                        decodeFrame(config, packagePath);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.post(pendingTask);
    }

    public Bitmap getBitmap(final StickerConfig config, final String packagePath) {
        if (config == null || cancelled) {
            return null;
        }
        String key = config.getKey();
        if (key == null) {
            return null;
        }
        Bitmap bitmap = bitmapCache.get(key);
        // An existing usable bitmap is returned as is, so frames advance only through preload or
        // direct decodeFrame calls.
        if (bitmap == null || (bitmap != null && bitmap.isRecycled())) {
            decodeFrame(config, packagePath);
        }

        bitmap = bitmapCache.get(key);
        return bitmap;
    }

    public Bitmap decodeFrame(StickerConfig config, String packagePath) {

        int index = 0;
        int count = 0;
        Bitmap bitmap = null;
        String realImageFilename = null;
        Exception error = null;
        try {
            Integer storedIndex = frameIndexes.get(config.getKey());
            if (storedIndex != null) {
                index = storedIndex;
            }
            Integer storedCount = frameCounts.get(config.getKey());
            if (storedCount != null) {
                count = storedCount;
            }
            final String pattern = config.getFilePattern();
            // 对于图片名包含通配符的情况，将使用递增的索引获取文件名
            // 对于不含通配符的情况下，即使如此设置也不影响
            if (pattern.indexOf("%") != -1) {
                // In the counting phase, frames are decoded in order until one is missing. For a
                // five-frame sequence, calls load frames 0 to 4. The next call fails on frame 5
                // with index already at 6, stores a count of 5 and loads frame 0 instead. Later
                // calls then step through 1, 2, 3, 4, 0.
                if (count == 0) {
                    realImageFilename = String.format(locale, pattern, index++);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap reuse = bitmapCache.get(config.getKey());
                    if (reuse != null) {
                        // Decoding into the cached bitmap reuses its memory, so the returned
                        // object may be the one the caller already holds, now showing the next
                        // frame.
                        options.inBitmap = reuse;
                    }

                    options.inMutable = true;
                    bitmap = BitmapUtils.decodeBitmap(packagePath, realImageFilename, host.getSource(), options);

                    // 帧数未知时，遇到第一个不存在的帧即记录帧数，并从第0帧重新开始
                    if (bitmap == null && index != 0) {
                        frameCounts.put(config.getKey(), index - 1);
                        index = 0;
                        realImageFilename = String.format(locale, pattern, 0);
                    }
                } else {
                    index = (index + 1) % count;
                    realImageFilename = String.format(locale, pattern, index);
                }
            } else {
                // A pattern with no % gives the same name for any index, so it always loads frame
                // 0 and never records a count.
                realImageFilename = String.format(locale, pattern, 0);
                index = 0;
            }

            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap reuse = bitmapCache.get(config.getKey());
                if (reuse != null) {
                    options.inBitmap = reuse;
                }

                options.inMutable = true;
                bitmap = BitmapUtils.decodeBitmap(packagePath, realImageFilename, host.getSource(), options);
            }

            if (bitmap == null) {
                return null;
            }

            bitmapCache.put(config.getKey(), bitmap);
            frameIndexes.put(config.getKey(), index);
            return bitmap;
        } catch (Exception e) {
            error = e;
        }

        // An IllegalArgumentException, as BitmapFactory throws when inBitmap cannot hold the new
        // image, is retried with no options so a fresh bitmap is allocated.
        if (error instanceof IllegalArgumentException) {
            if (!TextUtils.isEmpty(realImageFilename)) {
                bitmap = BitmapUtils.decodeBitmap(packagePath, realImageFilename, host.getSource(), null);
                if (bitmap != null) {
                    bitmapCache.put(config.getKey(), bitmap);
                    frameIndexes.put(config.getKey(), index);
                }
            }
        }
        return bitmap;
    }


    public void clearCache() {
        cancelled = true;
        // A preload still running sees it is no longer the pending one and stops.
        pendingTask = null;

        if (frameIndexes != null) {
            frameIndexes.clear();
        }
        if (frameCounts != null) {
            frameCounts.clear();
        }
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
        cancelled = false;
    }

}
