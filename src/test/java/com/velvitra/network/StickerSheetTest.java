/*
 * Drives the camera's sticker sheet against StubServer. It covers the category list and the
 * exclusive theme page, taps that download and apply stickers, launch action 1000 pushes, and the
 * StickerManager loads. Helpers find a category's entity with sticker, build or locate its grid
 * cell with cell and shownCell, and read the sheet's names. Each test begins only once a valid
 * category list is cached. Background work is either awaited through StubServer.await, which runs
 * the main looper, or held on AsyncTask's serial executor. Held work shows whether results reach
 * the grids on the main thread.
 */
package com.velvitra.network;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.camera.snapfliter.R;
import com.velvitra.Finger;
import com.velvitra.app.AppDirs;
import com.velvitra.app.activity.MainActivity;
import com.velvitra.app.activity.StickerDetailsActivity;
import com.velvitra.app.sticker.SimpleRecyclerAdapter;
import com.velvitra.app.sticker.ThemeStickerAdapter;
import com.velvitra.network.download.StickerDownloader;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.render2.StickerManager;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.utils.PathUtils;
import com.velvitra.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's sticker sheet over the content server stand-in: categories, downloads, themes. */
@RunWith(RobolectricTestRunner.class)
public class StickerSheetTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void cachedLists() throws Exception {
        // Each test starts from a cached, valid category list, so the sheet is built from server
        // data. Tests that want the bundled list clear the key afterwards.
        StubServer.await(() -> NetworkChecker.getInstance().isValid(PreferenceUtils.getString("key_sticker_category", "")));
    }

    static MainActivity camera(Intent intent) throws Exception {
        // showSticker opens the sheet. Its categories load in the background, so the helper waits
        // until the title adapter has items.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.showSticker();
        StubServer.await(() -> categories(activity) != null);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static List<StickerCategoryEntity> categories(MainActivity activity) {
        RecyclerView titles = activity.findViewById(R.id.hlv_sticker_category);
        // This is null until the categories have loaded, which camera and other tests wait on.
        return ((SimpleRecyclerAdapter) titles.getAdapter()).getItems();
    }

    private static StickerDetailEntity sticker(MainActivity activity, String category, String sticker) {
        for (StickerCategoryEntity c : categories(activity)) {
            // Only the named category's stickers are searched; every other category walks an empty
            // list. The first match is returned, or null, which tests use to check that a sticker
            // is absent from "mine".
            for (StickerDetailEntity detail : category.equals(c.getN()) ? c.getD() : new ArrayList<StickerDetailEntity>()) {
                if (sticker.equals(detail.getN())) {
                    return detail;
                }
            }
        }
        return null;
    }

    private static View cell(MainActivity activity, StickerDetailEntity entry) {
        ViewPager pager = activity.findViewById(R.id.vp_category);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.grid_category);
            ListAdapter adapter = grid == null ? null : grid.getAdapter();
            for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
                // The match is by identity, so entry must be the very object the adapter holds, as
                // sticker() returns it.
                if (adapter.getItem(p) == entry) {
                    // A null convertView makes the adapter build a new view that is not placed in
                    // the grid. A click on it still runs the adapter's handlers.
                    return adapter.getView(p, null, grid);
                }
            }
        }
        throw new AssertionError("no cell for " + entry.getN());
    }

    /** The entry's cell as the sheet shows it, on its category's page. */
    private static View shownCell(MainActivity activity, String category, StickerDetailEntity entry) {
        ViewPager pager = activity.findViewById(R.id.vp_category);
        // Page index equals category index, so the category's position selects its page. Passing
        // false skips the scroll animation.
        for (int i = 0; i < categories(activity).size(); i++) {
            if (category.equals(categories(activity).get(i).getN())) {
                pager.setCurrentItem(i, false);
            }
        }
        // Idling for 100 ms lets the pager and its grids lay out, so the grid children exist.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.grid_category);
            for (int c = 0; grid != null && c < grid.getChildCount(); c++) {
                // Child c of a grid shows adapter position getFirstVisiblePosition() + c. For
                // example, with first position 4, child 0 holds item 4.
                if (grid.getAdapter().getItem(grid.getFirstVisiblePosition() + c) == entry) {
                    return grid.getChildAt(c);
                }
            }
        }
        throw new AssertionError("no cell shown for " + entry.getN());
    }

    /** Taps the sticker's cell twice: the first tap downloads it, the second applies it. */
    private static void downloadAndApply(MainActivity activity, String category, String name) throws Exception {
        StickerDetailEntity entry = sticker(activity, category, name);
        Finger.tap(activity, shownCell(activity, category, entry));
        // The cell is looked up again after the wait, because the grid may have rebuilt its child
        // views meanwhile.
        StubServer.await(() -> entry.getDownStatus() == StickerDetailEntity.DOWNLOADED);
        Finger.tap(activity, shownCell(activity, category, entry));
        // The applied package is read from private fields in a chain: the preview's
        // stickerRenderer, then its stickerManager, then that manager's stickerPackage.
        Object renderer = ReflectionHelpers.getField(activity.findViewById(R.id.face_camera_preview), "stickerRenderer");
        StickerHost applied = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "stickerManager"), "stickerPackage");
        assertEquals(AppDirs.getFilePath(name), applied.getResourceDir());
    }

    static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (StickerCategoryEntity category : categories(activity)) {
            // A category's icon may be null, so it is checked before the BASE_URL test. In the
            // expected lists, "mine" is the only name without a "*".
            names.add(category.getN() + (category.getIc() != null && category.getIc().startsWith(NetworkConfig.BASE_URL) ? "*" : ""));
        }
        return names;
    }

    private static void installNeon() {
        PackageInfo neon = new PackageInfo();
        neon.packageName = "com.velvitra.theme.neon";
        // With this package installed, a camera opened afterwards lists the neon category.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(neon);
    }

    @Test
    public void sheetShowsTheServersCategoriesAndTheExclusiveOneOnlyWhileInstalled() throws Exception {
        // Before neon is installed, the sheet has no page for it. Only a camera built after the
        // install shows "neon*".
        assertEquals("[mine, hot*, animals*, party*]", names(camera(new Intent())).toString());
        installNeon();
        assertTrue(names(camera(new Intent())).contains("neon*"));
    }

    @Test
    public void tappingAStickerDownloadsItIntoTheCacheAndMine() throws Exception {
        MainActivity activity = camera(new Intent());
        StickerDetailEntity bunny = sticker(activity, "animals", "bunny");
        View cell = cell(activity, bunny);
        // performClick on the cell from cell() starts the download. The spinner is checked at
        // once, before the download can end.
        cell.performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.img_downing).getVisibility());
        // The wait also covers the entry's copy appearing in "mine", which comes after the status
        // change.
        StubServer.await(() -> bunny.getDownStatus() == StickerDetailEntity.DOWNLOADED
                && sticker(activity, "mine", "bunny") != null);
        assertTrue(new File(AppDirs.getFilePath("bunny"), "config.json").isFile());
    }

    @Test
    public void aStickerOfTheBundledListDownloadsOnATapAndAppliesOnTheNext() throws Exception {
        // Clearing the cached list makes the sheet fall back to the bundled one, whose icons are
        // asset URLs.
        PreferenceUtils.putString("key_sticker_category", "");
        MainActivity activity = camera(new Intent());
        assertTrue(sticker(activity, "hot", "cat_ears").getIc().startsWith("file:///android_asset/"));
        downloadAndApply(activity, "hot", "cat_ears");
    }

    @Test
    public void aTapWithoutNetworkShowsTheNetworkMessage() throws Exception {
        MainActivity activity = camera(new Intent());
        // A null active network stands for no connection. The tap must then show the network
        // message and leave the status at DEFAULT_STATUS.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        StickerDetailEntity puppy = sticker(activity, "animals", "puppy");
        cell(activity, puppy).performClick();
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(StickerDetailEntity.DEFAULT_STATUS, puppy.getDownStatus());
    }

    @Test
    public void launchAction1000DownloadsThePushedSticker() throws Exception {
        // The pushed data gives the zip URL in s_u and the sticker name in s_n. The download
        // unpacks into the cache folder for that name.
        String data = "{\"s_u\":\"" + NetworkConfig.BASE_URL + "crown.zip\",\"s_n\":\"crown\",\"s_m\":\"m\"}";
        camera(new Intent().putExtra("param.action", 1000).putExtra("param.action.data", data));
        StubServer.await(() -> new File(AppDirs.getFilePath("crown"), "config.json").isFile());
    }

    @Test
    public void aStickerPushedAfterTheSheetWasBuiltDownloadsAgainAndApplies() throws Exception {
        // This camera is built before the push, so its sheet has not seen crown yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServer.await(() -> categories(activity) != null);
        String data = "{\"s_u\":\"" + NetworkConfig.BASE_URL + "crown.zip\",\"s_n\":\"crown\"}";
        // A second launch carries the push. Once crown is unpacked, the first camera's sheet is
        // opened, and crown must be listed under "hot" and go through download and apply.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("param.action", 1000).putExtra("param.action.data", data)).setup();
        StubServer.await(() -> new File(AppDirs.getFilePath("crown"), "config.json").isFile());
        Finger.tap(activity, activity.findViewById(R.id.btn_show_sticker));
        downloadAndApply(activity, "hot", "crown");
    }

    @Test
    public void launchAction1000WithOnlyAnMd5StartsNoDownload() throws Exception {
        camera(new Intent().putExtra("param.action", 1000).putExtra("param.action.data", "{\"s_m\":\"m\"}"));
        // Without s_u and s_n, no download task may be pending or running.
        assertTrue(StickerDownloader.getInstance().getTasks(new int[]{DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING}).isEmpty());
    }

    @Test
    public void anExclusivePageTapOpensTheThemeDetails() throws Exception {
        // The theme catalogue must be loaded before the camera builds its sheet with neon
        // installed.
        StubServer.await(() -> com.velvitra.network.entity.ThemeRepository.getInstance().hasApks());
        installNeon();
        MainActivity activity = camera(new Intent());
        ViewPager pager = activity.findViewById(R.id.vp_category);
        pager.setCurrentItem(names(activity).indexOf("neon*") - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View image = null;
        // The pager's children need not be in page order, so every child is searched for the
        // image.
        for (int i = 0; i < pager.getChildCount() && image == null; i++) {
            image = pager.getChildAt(i).findViewById(R.id.img_gp);
        }
        image.performClick();
        // The click must start StickerDetailsActivity; getNextStartedActivity returns the first
        // activity started and not yet read.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StickerDetailsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void stickerManagerFetchesAMissingPackage() throws Exception {
        assertFalse(new File(AppDirs.getFilePath("panda")).exists());
        // panda has no cache folder yet, so loading it must fetch and unpack it.
        new StickerManager(RuntimeEnvironment.getApplication(), null).load(null, "panda", false);
        StubServer.await(() -> new File(AppDirs.getFilePath("panda"), "midFace_0.png").isFile());
    }

    /** Holds back the app's queued background tasks until the latch is let go (10 s at most). */
    private static CountDownLatch holdBackgroundTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this waiting task keeps every app task
        // queued after it from running. The 10 s cap keeps a failed test from hanging the run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /** Lets the held tasks run to their end with the main thread still: each grid knows all its rows. */
    private static void assertGridsToldOfEveryRow(MainActivity activity, CountDownLatch hold) throws Exception {
        // Once the latch is let go, a marker task queued now runs only after every task before it,
        // so its countdown shows the held work is done.
        hold.countDown();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ViewPager pager = activity.findViewById(R.id.vp_category);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.grid_category);
            // A grid's own count is the one it last took from its adapter. If a background task
            // had changed the adapter's data, the two would differ here, because the main looper
            // has not run since.
            assertTrue(grid == null || grid.getCount() == grid.getAdapter().getCount());
        }
        // Only now are the main-thread messages posted by the finished tasks delivered.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aThemePacksPageGetsItsStickersOnTheMainThread() throws Exception {
        // A theme pack: an installed package whose APK holds sticker assets (the app's own here).
        PackageInfo pack = new PackageInfo();
        // sourceDir and publicSourceDir point at the app's own packaged resources, so the pack's
        // sticker assets are read from there.
        pack.packageName = "com.velvitra.theme.pack";
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = pack.packageName;
        pack.applicationInfo.sourceDir = pack.applicationInfo.publicSourceDir = new File("target/resources.ap_").getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
        // The hold starts before the camera opens, so the pack's page loads only when
        // assertGridsToldOfEveryRow lets the tasks go.
        CountDownLatch hold = holdBackgroundTasks();
        MainActivity activity = camera(new Intent());
        ViewPager pager = activity.findViewById(R.id.vp_category);
        // The theme pack's page is the pager's last one.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertGridsToldOfEveryRow(activity, hold);
        boolean shown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.grid_category);
            // The pack's page is the grid with a ThemeStickerAdapter holding two stickers.
            shown |= grid != null && grid.getAdapter() instanceof ThemeStickerAdapter && grid.getCount() == 2;
        }
        assertTrue(shown);
    }

    @Test
    public void aDownloadReachesMineOnTheMainThread() throws Exception {
        MainActivity activity = camera(new Intent());
        StickerDetailEntity balloons = sticker(activity, "party", "balloons");
        View cell = shownCell(activity, "party", balloons);
        // The hold starts after the cell is shown and before the tap, so the step that adds
        // balloons to "mine" stays queued until the check.
        CountDownLatch hold = holdBackgroundTasks();
        Finger.tap(activity, cell);
        StubServer.await(() -> balloons.getDownStatus() == StickerDetailEntity.DOWNLOADED);
        assertGridsToldOfEveryRow(activity, hold);
        assertTrue(sticker(activity, "mine", "balloons") != null);
    }

    @Test
    public void aFailedDownloadsCellShowsNoSpinnerOnceTheSheetIsRedrawn() throws Exception {
        MainActivity activity = camera(new Intent());
        StickerDetailEntity puppy = sticker(activity, "animals", "puppy");
        // With the server down, the download fails and the status must fall back to
        // DEFAULT_STATUS. The finally block starts the server again for later tests.
        StubServer.stop();
        try {
            Finger.tap(activity, shownCell(activity, "animals", puppy));
            StubServer.await(() -> puppy.getDownStatus() == StickerDetailEntity.DEFAULT_STATUS);
        } finally {
            StubServer.start();
        }
        // The first entry of the animals category is the "none" item. Tapping it redraws the
        // sheet, and only then is puppy's cell checked for no spinner and full alpha.
        StickerDetailEntity none = categories(activity).get(names(activity).indexOf("animals*")).getD().get(0);
        assertTrue(none.isNone());
        Finger.tap(activity, shownCell(activity, "animals", none));
        View cell = shownCell(activity, "animals", puppy);
        assertEquals(View.GONE, cell.findViewById(R.id.img_downing).getVisibility());
        assertEquals(1f, cell.findViewById(R.id.img_ic).getAlpha(), 0f);
    }

    @Test
    public void aClosedCameraHearsNothingOfALaterDownload() throws Exception {
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.get().showSticker();
        StubServer.await(() -> categories(closed.get()) != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first camera is destroyed after its sheet was built. A later download must then
        // reach only the new camera's "mine" list.
        closed.pause().stop().destroy();
        MainActivity activity = camera(new Intent());
        Finger.tap(activity, shownCell(activity, "party", sticker(activity, "party", "confetti")));
        StubServer.await(() -> sticker(activity, "mine", "confetti") != null);
        assertNull(sticker(closed.get(), "mine", "confetti"));
    }

    @Test
    public void aPackageWithItsImagesInAFolderOfTheZipDownloadsAndApplies() throws Exception {
        // owl.zip holds img/midFace_*.png and no entry for the folder img/.
        StickerManager manager = new StickerManager(RuntimeEnvironment.getApplication(), null);
        // owl.zip lists files under img/ with no entry for the folder itself, so the unzip step
        // must create the folder on its own. The wait ends once a package is applied.
        manager.load(null, "owl", false);
        StubServer.await(() -> ReflectionHelpers.getField(manager, "stickerPackage") != null);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(manager, "faceLayers")).size());
        assertTrue(new File(AppDirs.getFilePath("owl"), "img/midFace_1.png").isFile());
    }

    @Test
    public void aStickerAppliedWhileAnotherDownloadsStaysAlone() throws Exception {
        StickerManager manager = new StickerManager(RuntimeEnvironment.getApplication(), null);
        // A panda download starts first, and then the local bunny package is applied with true.
        // After panda lands and 500 ms more pass, the applied package must still be bunny with its
        // two layers.
        manager.load(null, "panda", false);
        manager.load(null, PathUtils.resolvePath("bunny"), true);
        StubServer.await(() -> new File(AppDirs.getFilePath("panda"), "midFace_1.png").isFile());
        Thread.sleep(500);
        StickerHost applied = ReflectionHelpers.getField(manager, "stickerPackage");
        assertEquals(PathUtils.resolvePath("bunny"), applied.getResourceDir());
        // The ears and the nose of the bunny.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(manager, "faceLayers")).size());
    }
}
