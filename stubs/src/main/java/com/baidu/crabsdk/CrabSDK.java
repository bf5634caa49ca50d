package com.baidu.crabsdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the crash-reporting SDK (the SDK and its server can't be had). It keeps the
 * channel and custom values it is given and logs them; nothing is collected or uploaded.
 */
public class CrabSDK {

    private static final String TAG = "CrabSDK";
    private static String channel;
    private static final Map<String, String> customValues = new HashMap<>();

    public static void init(Context context, String appKey) {
        Log.i(TAG, "crash reporting stand-in for " + context.getPackageName());
    }

    public static void setChannel(String name) {
        channel = name;
        Log.i(TAG, "channel " + channel);
    }

    public static void setUsersCustomKV(String key, String value) {
        customValues.put(key, value);
        Log.i(TAG, "custom values " + customValues);
    }
}
