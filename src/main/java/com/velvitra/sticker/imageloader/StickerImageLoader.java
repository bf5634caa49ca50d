package com.velvitra.sticker.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Sticker images (icons and previews) go through Glide; this frees the images it holds in memory
 * while the camera is paused.
 */
public class StickerImageLoader {

    private static StickerImageLoader instance;

    private final Context context;

    private StickerImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StickerImageLoader of(Context context) {
        if (instance == null) {
            instance = new StickerImageLoader(context);
        }
        return instance;
    }

    /**
     * Must run on the main thread, as Glide requires for its memory cache.
     */
    public void clear() {
        Glide.get(context).clearMemory();
    }
}
