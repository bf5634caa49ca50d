package com.velvitra.ad.core;

import android.view.View;

import com.duapps.ad.DuNativeAd;
import com.velvitra.app.VelviTraApp;

import java.util.List;

/**
 * The ad of one slot, served by the ad SDK's native ad. load() tells the listener loaded or
 * failed; refresh() fetches a new ad quietly for the next load; registered views count a tap as a
 * click.
 */
public class AdItem {

    /**
     * Ads of channel 2 come from the ad SDK and carry its native ad for the ad-choices badge and
     * the media view.
     */
    public static final int CHANNEL_SDK = 2;

    private final int sid;
    private DuNativeAd nativeAd;
    private AdEventListener listener;
    private boolean loaded;
    /**
     * Set by load() until the SDK answers, so only asked-for loads reach the listener.
     */
    private boolean requested;

    private final DuNativeAd.AdListener sdkListener = new DuNativeAd.AdListener() {
        @Override
        public void onAdLoaded(DuNativeAd ad) {
            loaded = true;
            if (requested) {
                requested = false;
                if (listener != null) {
                    listener.onAdLoaded(AdItem.this);
                }
            }
        }

        @Override
        public void onError(DuNativeAd ad, int code, String message) {
            loaded = false;
            if (requested) {
                requested = false;
                if (listener != null) {
                    listener.onAdFailed(AdItem.this, new AdError(code, message));
                }
            }
        }

        @Override
        public void onClick(DuNativeAd ad) {
            if (listener != null) {
                listener.onAdClicked(AdItem.this);
            }
        }
    };

    AdItem(int sid) {
        this.sid = sid;
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        requested = true;
        request();
    }

    public void refresh() {
        request();
    }

    /**
     * Loads the ad unless it is loaded already.
     */
    public void loadIfNeeded() {
        if (!loaded) {
            load();
        }
    }

    private void request() {
        if (nativeAd == null) {
            nativeAd = new DuNativeAd(VelviTraApp.getAppContext(), sid);
            nativeAd.setListener(sdkListener);
        }
        nativeAd.load();
    }

    /**
     * Forgets the loaded ad and its registered views; the next load asks again.
     */
    public void reset() {
        loaded = false;
        requested = false;
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    public void destroy() {
        reset();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getAdId() {
        return sid;
    }

    public int getChannel() {
        return CHANNEL_SDK;
    }

    public DuNativeAd getNativeAd() {
        return nativeAd;
    }

    public String getTitle() {
        return loaded ? nativeAd.getTitle() : null;
    }

    public String getDescription() {
        return loaded ? nativeAd.getShortDesc() : null;
    }

    public String getCallToAction() {
        return loaded ? nativeAd.getCallToAction() : null;
    }

    public String getIconUrl() {
        return loaded ? nativeAd.getIconUrl() : null;
    }

    public String getImageUrl() {
        return loaded ? nativeAd.getImageUrl() : null;
    }

    public void registerViewForInteraction(View view) {
        if (loaded) {
            nativeAd.registerViewForInteraction(view);
        }
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        if (loaded) {
            nativeAd.registerViewForInteraction(view, clickableViews);
        }
    }
}
