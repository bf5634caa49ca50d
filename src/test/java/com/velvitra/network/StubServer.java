/*
 * Runs one shared HttpServer from ContentServer on the port in NetworkConfig.BASE_URL. It serves
 * stubs/server/data and writes to target/stub-feedback. start and stop are synchronized and act
 * only when the static server field calls for it, so repeat calls do nothing. await is how the
 * tests wait on background work: it runs the main looper, checks a condition, and sleeps between
 * tries.
 */
package com.velvitra.network;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.server.ContentServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the content server stand-in in-process at NetworkConfig.BASE_URL, serving stubs/server/data.
 */
public final class StubServer {
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            // The port is taken from BASE_URL, so the app's requests reach this server.
            server = ContentServer.start(new URL(NetworkConfig.BASE_URL).getPort(), new File("stubs/server/data"),
                    new File("target/stub-feedback"));
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
            server = null;
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers main-thread messages posted by background work, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition that becomes true
            // exactly at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to progress between tries.
            Thread.sleep(20);
        }
    }
}
