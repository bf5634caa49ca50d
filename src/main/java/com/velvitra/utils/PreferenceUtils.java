/*
 * Each getter and setter fetches the default preferences of the context from ContextInitializer
 * and works on one typed key. Writes use apply, so they go to disk in the background while later
 * reads in the same process already see them.
 */
package com.velvitra.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvitra.core.init.ContextInitializer;

/**
 * Reads and writes the app's default preferences file.
 */
public class PreferenceUtils {

    /**
     * Looked up on every call rather than cached in a field.
     */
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

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * As with the other getters, a key stored under another type makes the platform getter throw
     * ClassCastException.
     */
    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
