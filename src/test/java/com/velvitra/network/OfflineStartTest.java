/*
 * Starts the app with StubServer stopped for the whole class and waits for NetworkChecker's load
 * callback. It then checks that nothing was cached, and that both the home list and the sticker
 * sheet use the bundled lists, with no icon served from BASE_URL (no "*"). The server is started
 * again after the class, so classes that run later find it up.
 */
package com.velvitra.network;

import com.velvitra.utils.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A start while the content server is down: the bundled lists are used. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @BeforeClass
    public static void serverDown() {
        StubServer.stop();
    }

    @AfterClass
    public static void serverUp() throws Exception {
        StubServer.start();
    }

    @Test
    public void homeScreenAndStickerSheetShowTheBundledLists() throws Exception {
        final boolean[] themes = new boolean[1];
        // A one-element array lets the lambda set a flag, because captured locals must be
        // effectively final.
        NetworkChecker.getInstance().setLoadCallback(() -> themes[0] = true);
        StubServer.await(() -> themes[0]);
        // An empty category key shows that no fetched list was cached while the server was down.
        assertEquals("", PreferenceUtils.getString("key_sticker_category", ""));
        assertEquals("[com.velvitra.theme.pastel, com.velvitra.theme.retro, com.velvitra.theme.comic]",
                ContentFetchTest.homeList());
        assertEquals("[mine, hot, animals, party]", StickerSheetTest.names(StickerSheetTest.camera(new android.content.Intent())).toString());
    }
}
