package com.velvitra.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.velvitra.core.init.ContextInitializer;

public class DisplayUtils {

    private static DisplayMetrics metrics() {
        return ContextInitializer.getContext().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static float dpToPxFloat(float dp) {
        return dp * metrics().density;
    }

    /**
     * Rounded to the nearest pixel, e.g. 56dp at density 3 gives 168.
     */
    public static int dpToPx(float dp) {
        return Math.round(dpToPxFloat(dp));
    }

    public static float spToPx(float sp) {
        return sp * metrics().scaledDensity;
    }

    public static int getStatusBarHeight() {
        Resources res = ContextInitializer.getContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Uses the system setting when there is one; otherwise a device without a menu or back key is
     * taken to show an on-screen navigation bar.
     */
    public static boolean hasNavigationBar() {
        Resources res = ContextInitializer.getContext().getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(ContextInitializer.getContext()).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }
}
