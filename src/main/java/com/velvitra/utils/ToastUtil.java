package com.velvitra.utils;

import android.widget.Toast;

import com.velvitra.core.init.ContextInitializer;

public class ToastUtil {

    public static void show(int resId) {
        Toast.makeText(ContextInitializer.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(int resId) {
        show(resId);
    }

    public static void showToast(int resId) {
        show(resId);
    }
}
