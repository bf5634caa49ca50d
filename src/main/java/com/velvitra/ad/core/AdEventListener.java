package com.velvitra.ad.core;

/**
 * Told on the main thread about an {@link AdItem} that was asked to load.
 */
public interface AdEventListener {
    void onAdLoaded(AdItem ad);

    void onAdFailed(AdItem ad, AdError error);

    void onAdClicked(AdItem ad);
}
