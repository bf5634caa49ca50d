/*
 * Checks what happens when the app starts with StubServer up. The sticker category, store,
 * home-top and theme catalogue lists are cached in preferences, and the home screen shows the
 * server's home list. An unchanged store list lowers the red dot, and NetworkChecker.isValid
 * accepts only a non-empty JSON array. The server is started once per class. Each test first waits
 * in awaitLists until all four preference keys hold text, because the fetches end at their own
 * times.
 */
package com.velvitra.network;

import android.support.v7.widget.RecyclerView;

import com.camera.snapfliter.R;
import com.velvitra.app.VelviTraApp;
import com.velvitra.app.activity.HomeActivity;
import com.velvitra.app.sticker.SimpleRecyclerAdapter;
import com.velvitra.network.entity.ApkEntity;
import com.velvitra.network.entity.ThemeRepository;
import com.velvitra.utils.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** App start against the content server stand-in: the three lists and the theme catalogue. */
@RunWith(RobolectricTestRunner.class)
public class ContentFetchTest {

    @BeforeClass
    public static void server() throws Exception {
        // start creates a server only when none is running, so the classes that share it can each
        // call this.
        StubServer.start();
    }

    private static void awaitLists() throws Exception {
        // The test waits for all four keys before any assertion; checking after only one of them
        // arrives could read the others while they are still empty.
        StubServer.await(() -> !PreferenceUtils.getString("key_sticker_category", "").isEmpty()
                && !PreferenceUtils.getString("key_sticker_store", "").isEmpty()
                && !PreferenceUtils.getString("key_sticker_home_top", "").isEmpty()
                && !PreferenceUtils.getString("key_theme_catalog", "").isEmpty());
    }

    @Test
    public void freshStartCachesTheListsAndRaisesTheRedDot() throws Exception {
        awaitLists();
        assertTrue(PreferenceUtils.getString("key_sticker_category", "").contains("\"n\":\"animals\""));
        assertTrue(PreferenceUtils.getString("key_sticker_store", "").contains("com.velvitra.theme.neon"));
        assertTrue(PreferenceUtils.getString("key_sticker_home_top", "").contains("com.velvitra.theme.comic"));
        // On a fresh start there is no earlier store list to match, so the fetched one counts as
        // new and the dot is raised.
        assertTrue(PreferenceUtils.getBoolean("key_show_red_dot", false));
        assertNotNull(ThemeRepository.getInstance().getApk("com.velvitra.theme.neon"));
    }

    @Test
    public void homeScreenShowsTheServersHomeList() throws Exception {
        awaitLists();
        assertEquals("[com.velvitra.theme.pastel*, com.velvitra.theme.retro*, com.velvitra.theme.comic*]", homeList());
    }

    /** The packages of the home screen's list; * marks an icon from the server. */
    @SuppressWarnings("unchecked")
    static String homeList() {
        // setup runs create, start and resume, so the home list's adapter is filled before it is
        // read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<String> pkgs = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.list_sticker);
        for (ApkEntity apk : (List<ApkEntity>) ((SimpleRecyclerAdapter) list.getAdapter()).getItems()) {
            // A "*" marks an icon URL that begins with BASE_URL. Here every entry has one, while
            // OfflineStartTest expects the same packages with none.
            pkgs.add(apk.getPkg() + (apk.getIc().startsWith(NetworkConfig.BASE_URL) ? "*" : ""));
        }
        return pkgs.toString();
    }

    @Test
    public void anUnchangedStoreListLowersTheRedDot() throws Exception {
        awaitLists();
        String store = PreferenceUtils.getString("key_sticker_store", "");
        // The dot is forced on first, so only the second fetch can lower it.
        PreferenceUtils.putBoolean("key_show_red_dot", true);
        // Running onCreate again repeats the start-up fetch against the same server data.
        VelviTraApp.getInstance().onCreate();
        // The default is true, so a missing key cannot end the wait early.
        StubServer.await(() -> !PreferenceUtils.getBoolean("key_show_red_dot", true));
        assertEquals(store, PreferenceUtils.getString("key_sticker_store", ""));
    }

    @Test
    public void isValidAcceptsOnlyANonEmptyJsonArray() {
        NetworkChecker checker = NetworkChecker.getInstance();
        // A one-element array of objects is the only accepted form. An empty string, null, the
        // text null, an empty array, a bare object and cut-off JSON are all rejected.
        assertTrue(checker.isValid("[{\"n\":\"hot\"}]"));
        assertFalse(checker.isValid(""));
        assertFalse(checker.isValid(null));
        assertFalse(checker.isValid("null"));
        assertFalse(checker.isValid("[]"));
        assertFalse(checker.isValid("{\"n\":\"hot\"}"));
        assertFalse(checker.isValid("[{\"n\":"));
    }
}
