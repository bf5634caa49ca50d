package com.velvitra.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velvitra.app.VelviTraApp;

/**
 * Keeps the offer of each promoted package until that package is removed, and tells the other
 * apps once, on this app's first launch, so that they can send the install referrer again.
 */
public class CacheManager {
    private static final String PREFS_NAME = "offer_cache";
    private static final String KEY_FIRST_LAUNCH = "key_first_launch_reported";
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return VelviTraApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String get(String pkg) {
        return prefs().getString(pkg, null);
    }

    public void put(String pkg, String offer) {
        prefs().edit().putString(pkg, offer).apply();
    }

    public void remove(String pkg) {
        prefs().edit().remove(pkg).apply();
    }

    public static void reportFirstLaunch() {
        if (PreferenceUtils.getBoolean(KEY_FIRST_LAUNCH, false)) {
            return;
        }
        PreferenceUtils.putBoolean(KEY_FIRST_LAUNCH, true);
        Context context = VelviTraApp.getAppContext();
        Intent intent = new Intent("faceswap.intent.action.FIRST_LAUNCH",
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
}
