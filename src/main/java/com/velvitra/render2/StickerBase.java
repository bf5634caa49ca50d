/*
 * Holds the context, sticker package and config that a sticker layer needs, and fetches the
 * layer's image from the shared StickerBitmapLoader singleton, keyed by this config and the
 * package's resource directory.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvitra.sticker.model.StickerConfig;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerBitmapLoader;

public class StickerBase {

    protected StickerHost stickerPackage;

    /**
     * Set once by the constructor; each subclass passes the config for its own slot, such as the
     * package's left-anchor config.
     */
    protected StickerConfig stickerConfig;


    private Context context;

    public StickerBase(Context context, StickerHost stickerPackage, StickerConfig stickerConfig) {
        this.context = context;
        this.stickerPackage = stickerPackage;
        this.stickerConfig = stickerConfig;
    }

    protected Bitmap getBitmap() {
        return StickerBitmapLoader.getInstance().getBitmap(stickerConfig, stickerPackage.getResourceDir());
    }

}
