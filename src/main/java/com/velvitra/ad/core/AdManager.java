package com.velvitra.ad.core;

import android.util.SparseArray;

/**
 * Hands out one {@link AdItem} per ad slot id, so screens that show the same slot share its ad.
 */
public class AdManager {

    private static final AdManager instance = new AdManager();

    private final SparseArray<AdItem> ads = new SparseArray<>();

    public static AdManager getInstance() {
        return instance;
    }

    public synchronized AdItem getAd(int sid) {
        AdItem ad = ads.get(sid);
        if (ad == null) {
            ad = new AdItem(sid);
            ads.put(sid, ad);
        }
        return ad;
    }
}
