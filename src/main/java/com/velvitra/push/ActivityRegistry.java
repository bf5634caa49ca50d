/*
 * Maps the integer target codes carried in push payloads to the activity classes opened for them,
 * codes 1, 2 and 3.
 */
package com.velvitra.push;

import android.util.SparseArray;

import com.velvitra.app.activity.HomeActivity;
import com.velvitra.app.activity.MainActivity;
import com.velvitra.app.activity.StickerStoreActivity;

public class ActivityRegistry {

    private static SparseArray<Class> activities = new SparseArray<>();

    static {
        activities.put(1, HomeActivity.class);
        activities.put(2, MainActivity.class);
        activities.put(3, StickerStoreActivity.class);
    }

    public static Class getActivityClass(int type) {
        // Unregistered codes, including the 0 that LauncherService falls back to, return null, and
        // both callers then open nothing.
        return activities.get(type,null);
    }
}
