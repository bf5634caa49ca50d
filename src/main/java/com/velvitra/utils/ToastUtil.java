/*
 * Shows a short toast of a string resource through the context from ContextInitializer, so the
 * caller needs no activity.
 */
package com.velvitra.utils;

import android.widget.Toast;

import com.velvitra.core.init.ContextInitializer;

public class ToastUtil {

    public static void show(int resId) {
        Toast.makeText(ContextInitializer.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
