/*
 * Runs a FrameTicker at 10 fps and counts its ticks on the looper it calls back on, advancing that
 * looper's clock by hand.
 */
package com.velvitra.camera;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameTickerTest {

    @Test
    public void ticksAtItsRateUntilStopped() throws Exception {
        final AtomicInteger ticks = new AtomicInteger();
        // Filled in by the first tick, because the listener runs on the ticker's own looper
        // thread.
        final Looper[] looper = new Looper[1];
        final CountDownLatch firstTick = new CountDownLatch(1);
        FrameTicker ticker = new FrameTicker(new FrameTicker.OnTickListener() {
            @Override
            public void onFrameTick(FrameTicker ticker) {
                looper[0] = Looper.myLooper();
                ticks.incrementAndGet();
                firstTick.countDown();
            }
        });
        ticker.setFps(10);
        ticker.start();
        // The first tick arrives without the clock being advanced, and the latch waits for it.
        assertTrue(firstTick.await(5, TimeUnit.SECONDS));

        shadowOf(looper[0]).idleFor(Duration.ofSeconds(1));
        // At 10 fps, one second adds 10 ticks to the first one, making 11.
        assertEquals(11, ticks.get());

        ticker.stop();
        shadowOf(looper[0]).idleFor(Duration.ofSeconds(1));
        // After stop(), a further second adds no ticks.
        assertEquals(11, ticks.get());
        ticker.release();
    }
}
