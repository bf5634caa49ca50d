package com.velvitra;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A finger on the screen: touches go through the activity's window, so a view that covers
 * another takes them.
 */
public final class Finger {

    private static float[] centre(View view) {
        shadowOf(getMainLooper()).idle();
        assertTrue(view + " is not shown", view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the centre of the view. */
    public static void tap(Activity activity, View view) {
        float[] at = centre(view);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1]);
        shadowOf(getMainLooper()).idle();
    }

    /** Puts the finger on the view's centre and moves it up by dy, in two steps, before lifting it. */
    public static void drag(Activity activity, View view, float dy) {
        float[] at = centre(view);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] - dy / 2);
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] - dy);
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1] - dy);
        shadowOf(getMainLooper()).idle();
    }

    /** Holds the finger on the view's centre past the long-press time, then lifts it. */
    public static void longPress(Activity activity, View view) {
        float[] at = centre(view);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1]);
        shadowOf(getMainLooper()).idle();
    }
}
