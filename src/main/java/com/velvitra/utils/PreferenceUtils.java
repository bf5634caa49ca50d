package com.velvitra.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvitra.core.init.ContextInitializer;

/**
 * The plain accessors, the "2" accessors and putValue all read and write one preferences file, so
 * a value written under one name is read under the other.
 */
public class PreferenceUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ContextInitializer.getContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static boolean getBoolean2(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public static void putBoolean2(String key, boolean value) {
        putBoolean(key, value);
    }

    public static String getString2(String key, String defValue) {
        return getString(key, defValue);
    }

    public static void putString2(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt2(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt2(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putValue(String key, boolean value) {
        putBoolean(key, value);
    }
}
