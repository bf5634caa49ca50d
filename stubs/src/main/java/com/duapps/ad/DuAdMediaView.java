package com.duapps.ad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Plain stand-in for the ad SDK's media view: it shows the native ad's image when that image is
 * in the app's assets ("file:///android_asset/..."). Auto play is kept but there is no video.
 */
public class DuAdMediaView extends ImageView {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private boolean autoPlay;

    public DuAdMediaView(Context context) {
        super(context);
    }

    public DuAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setNativeAd(DuNativeAd ad) {
        String url = ad == null ? null : ad.getImageUrl();
        if (url == null || !url.startsWith(ASSET_PREFIX)) {
            setImageDrawable(null);
            return;
        }
        try (InputStream in = getContext().getAssets().open(url.substring(ASSET_PREFIX.length()))) {
            setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            setImageDrawable(null);
        }
    }
}
