/*
 * Places a 40×40 view in an activity as the focus mark, then checks where FocusController puts it
 * and when it hides by advancing the main looper's clock.
 */
package com.velvitra.camera;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FocusControllerTest {

    @Test
    public void markIsCentredOnTheTapAndHidesAfterTheLastTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View mark = new View(activity);
        activity.setContentView(mark, new FrameLayout.LayoutParams(40, 40));
        mark.layout(0, 0, 40, 40);
        FocusController focus = new FocusController(mark);

        focus.focusAt(100, 200);
        // The mark is centred on the tap: 100 − 40/2 = 80 and 200 − 20 = 180.
        assertEquals(80f, mark.getX(), 0f);
        assertEquals(180f, mark.getY(), 0f);
        assertEquals(View.VISIBLE, mark.getVisibility());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        focus.focusAt(50, 50);
        // The hide delay restarts with each tap: 900 ms after the second tap the mark is still
        // shown, and 1100 ms after it the mark is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.VISIBLE, mark.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, mark.getVisibility());
    }
}
