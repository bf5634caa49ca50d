package com.velvitra.core.init;

import android.content.Context;

/**
 * Hands the application context to the shared helpers in com.velvitra.utils, which have no
 * context of their own. The application calls init once at start-up.
 */
public class ContextInitializer {

    private static Context context;

    public static void init(Context context) {
        ContextInitializer.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
