/*
 * Feeds category JSON to StickerLoader and checks the categories it delivers. Delivery is
 * asynchronous, so load waits through StubServer.await until the callback has added a list, then
 * returns that first list. sticker builds one entry whose n and dl fields are both the name and
 * whose v field is the version string.
 */
package com.velvitra.sticker;

import com.velvitra.app.AppDirs;
import com.velvitra.network.StubServer;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StickerLoaderTest {

    /**
     * The callback may be called on another thread; await keeps polling until the list is no
     * longer empty.
     */
    private static List<StickerCategoryEntity> load(String json) throws Exception {
        final List<List<StickerCategoryEntity>> loaded = new ArrayList<>();
        new StickerLoader(loaded::add).loadCategories(json);
        StubServer.await(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    private static String sticker(String name, String version) {
        return "{\"n\":\"" + name + "\",\"dl\":\"" + name + "\",\"v\":\"" + version + "\"}";
    }

    private static List<String> names(StickerCategoryEntity category) {
        List<String> names = new ArrayList<>();
        for (StickerDetailEntity detail : category.getD()) {
            names.add(detail.getN());
        }
        return names;
    }

    @Test
    public void keepsOnlyStickersWhoseVersionRangeHoldsThisVersion() throws Exception {
        // Versions are written as "min,max", and either side may be blank. With a version code of
        // 12, ",11" and "13," are dropped while "12,12", ",12", "" and "," are kept, in the order
        // they were given.
        int code = AppUtils.getVersionCode(RuntimeEnvironment.getApplication());
        String json = "[{\"t\":1,\"n\":\"party\",\"d\":[" + sticker("tooOld", "," + (code - 1)) + ","
                + sticker("tooNew", (code + 1) + ",") + "," + sticker("inRange", code + "," + code) + ","
                + sticker("upTo", "," + code) + "," + sticker("any", "") + "," + sticker("open", ",") + "]}]";
        // The party category is searched for by name because the delivered list can hold other
        // categories, such as mine.
        StickerCategoryEntity party = null;
        for (StickerCategoryEntity category : load(json)) {
            if ("party".equals(category.getN())) {
                party = category;
            }
        }
        assertEquals("[inRange, upTo, any, open]", names(party).toString());
    }

    @Test
    public void mineHoldsADownloadedStickerOnceAndComesFirst() throws Exception {
        // Creating the sticker's folder under the app's file path is the only step this test takes
        // to make twin count as downloaded.
        new File(AppDirs.getFilePath("twin")).mkdirs();
        String json = "[{\"t\":1,\"n\":\"a\",\"d\":[" + sticker("twin", "") + "]},{\"t\":1,\"n\":\"b\",\"d\":["
                + sticker("twin", "") + "]}]";
        // mine must be the first category delivered, and twin must appear in it exactly once even
        // though categories a and b both list it.
        StickerCategoryEntity mine = load(json).get(0);
        assertEquals("mine", mine.getN());
        assertEquals(names(mine).indexOf("twin"), names(mine).lastIndexOf("twin"));
        assertTrue(names(mine).contains("twin"));
    }
}
