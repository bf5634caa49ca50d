/*
 * Exercises the sticker store, the home list, the theme category pager and the theme details
 * screen under Robolectric. Entries come from JSON placed in preferences or in the theme
 * repository. An app counts as installed once install() registers it with a launcher activity.
 * Each click is judged by the next activity intent the application recorded and by the last
 * analytics event. Lists only bind their rows after layout() forces a measure and layout pass, and
 * intents left over from earlier steps are drained by looping on next() before each checked click.
 */
package com.velvitra.app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.snapfliter.R;
import com.google.gson.Gson;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.sticker.SimpleRecyclerAdapter;
import com.velvitra.app.sticker.StickerCategoryPagerAdapter;
import com.velvitra.app.sticker.StickerClickDispatcher;
import com.velvitra.network.entity.ApkEntity;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.ThemeApkEntity;
import com.velvitra.network.entity.ThemeRepository;
import com.velvitra.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker store, the home list, theme category pages and theme details. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Four entries, com.a to com.d in order, using the short keys pkg and n.
     */
    private static final String LIST = "[{\"pkg\":\"com.a\",\"n\":\"A\"},{\"pkg\":\"com.b\",\"n\":\"B\"},"
            + "{\"pkg\":\"com.c\",\"n\":\"C\"},{\"pkg\":\"com.d\",\"n\":\"D\"}]";

    /**
     * Forces a 480×2000 layout of the whole window so that the RecyclerViews bind their rows.
     * Without it, findViewHolderForAdapterPosition returns null and row() throws.
     */
    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        // Runs posted work, such as adapter updates, after the layout pass.
        shadowOf(getMainLooper()).idle();
    }

    /** An installed app with a launcher activity. */
    private static void install(String pkg) throws Exception {
        // Besides the package itself, a MAIN/LAUNCHER filter on pkg.Main lets the package manager
        // resolve a launch intent. The store therefore shows the app as installed and opens it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static Intent next() {
        // Pops the next unread started intent, or returns null when none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static EventTracker.Builder lastEvent() {
        // Throws if nothing was recorded, since the last index is then -1.
        List<EventTracker.Builder> events = EventTracker.getInstance().getRecorded();
        return events.get(events.size() - 1);
    }

    private static List<String> packages(RecyclerView list) {
        List<String> pkgs = new ArrayList<>();
        // Casts each adapter item to ApkEntity, so this helper only suits lists of packages.
        for (Object o : ((SimpleRecyclerAdapter) list.getAdapter()).getItems()) pkgs.add(((ApkEntity) o).getPkg());
        return pkgs;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean sameDrawable(ImageView view, int resId) {
        // True when the image was built from that resource id, which tells the install icon apart
        // from the open selector.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == resId;
    }

    @Test
    public void storeListsCachedEntriesInstalledLastAndOpensOrInstalls() throws Exception {
        install("com.a");
        install("com.c");
        PreferenceUtils.putString("key_sticker_store", LIST);
        StickerStoreActivity activity = Robolectric.buildActivity(StickerStoreActivity.class).setup().get();
        layout(activity);
        RecyclerView list = activity.findViewById(R.id.list_store);
        // Uninstalled entries come first in their JSON order, and the installed com.a and com.c
        // follow in theirs.
        assertEquals(Arrays.asList("com.b", "com.d", "com.a", "com.c"), packages(list));
        assertTrue(sameDrawable((ImageView) row(list, 0).findViewById(R.id.img_install), R.drawable.ic_install));
        assertTrue(sameDrawable((ImageView) row(list, 2).findViewById(R.id.img_install), R.drawable.selector_store_item_open));

        while (next() != null) ;
        // Earlier intents were drained, so the next intent comes from this click. For the
        // uninstalled com.b it is a market link whose referrer names the store, and the event
        // label carries an APPSTORE source.
        row(list, 0).performClick();
        Intent market = next();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=com.b&referrer="));
        assertTrue(market.getDataString().contains("store"));
        assertTrue(lastEvent().getLabel().startsWith("SOURCE-APPSTORE|PACKAGE-com.b|"));

        row(list, 2).performClick();
        Intent launch = next();
        // The installed com.a is launched through the activity that install() registered.
        assertEquals(new ComponentName("com.a", "com.a.Main"), launch.getComponent());
        // Both kinds of store click report the same event action.
        assertEquals("Action_Sticker_Store_Sticker", lastEvent().getAction());
    }

    @Test
    public void homeListOpensStorePageWithHomeSource() throws Exception {
        install("com.a");
        PreferenceUtils.putString("key_sticker_home_top", LIST);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        layout(activity);
        RecyclerView list = activity.findViewById(R.id.list_sticker);
        // Only com.a is installed here, so it alone moves to the end.
        assertEquals(Arrays.asList("com.b", "com.c", "com.d", "com.a"), packages(list));
        while (next() != null) ;
        row(list, 0).performClick();
        Intent market = next();
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=com.b&referrer="));
        // The same click from home marks its referrer with homepage and its event label with a
        // HOME source.
        assertTrue(market.getDataString().contains("homepage"));
        assertEquals("Action_Homepage_Store_Sticker", lastEvent().getAction());
        assertTrue(lastEvent().getLabel().startsWith("SOURCE-HOME|PACKAGE-com.b|"));
    }

    @Test
    public void themeCategoryTapOpensDetailsWhenCatalogHasIt() throws Exception {
        // The catalog holds only com.theme.known, and category pages are matched against it by
        // package.
        ThemeRepository.getInstance().loadFromJson("{\"top\":[],\"sort\":{\"l\":[],\"r\":[],\"c\":[]},"
                + "\"list\":[{\"pkg\":\"com.theme.known\",\"n\":\"Known\"}]}");
        // Two type-2 categories: one is in the catalog and one is not.
        List<StickerCategoryEntity> categories = Arrays.asList(new Gson().fromJson(
                "[{\"t\":2,\"n\":\"Known\",\"pkg\":\"com.theme.known\"},{\"t\":2,\"n\":\"New\",\"pkg\":\"com.theme.new\"}]",
                StickerCategoryEntity[].class));
        // The pager is used without an activity; instantiateItem builds each page into a bare
        // FrameLayout.
        StickerCategoryPagerAdapter pager = new StickerCategoryPagerAdapter(categories, new StickerClickDispatcher());
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        while (next() != null) ;

        ((View) pager.instantiateItem(container, 0)).findViewById(R.id.img_gp).performClick();
        // A catalogued theme opens the details screen carrying its ThemeApkEntity.
        Intent details = next();
        assertEquals(StickerDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("com.theme.known", ((ThemeApkEntity) details.getSerializableExtra("theme.apk")).getPkg());

        ((View) pager.instantiateItem(container, 1)).findViewById(R.id.img_gp).performClick();
        // A theme missing from the catalog goes straight to its market page.
        assertTrue(next().getDataString().startsWith("market://details?id=com.theme.new&referrer="));
    }

    @Test
    public void detailsShowLockedLastSelectFirstUnlockedAndInstall() {
        // Three icons, the first of them locked, with a score of 4.25.
        ThemeApkEntity theme = new Gson().fromJson("{\"pkg\":\"com.theme.cats\",\"n\":\"Cats\",\"d\":\"Cute\",\"s\":4.25,"
                + "\"defaultImg\":true,\"si\":[{\"img\":\"i1\",\"bigImg\":\"b1\",\"lock\":true},"
                + "{\"img\":\"i2\",\"bigImg\":\"b2\",\"lock\":false},{\"img\":\"i3\",\"bigImg\":\"b3\",\"lock\":false}]}",
                ThemeApkEntity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerDetailsActivity.class)
                .putExtra("theme.apk", theme).putExtra("source", "StickerMenu");
        StickerDetailsActivity activity = Robolectric.buildActivity(StickerDetailsActivity.class, intent).setup().get();
        layout(activity);
        RecyclerView icons = activity.findViewById(R.id.list_item);
        List<String> order = new ArrayList<>();
        for (Object o : ((SimpleRecyclerAdapter) icons.getAdapter()).getItems()) order.add(((ThemeApkEntity.StickerIcon) o).getImg());
        // Unlocked icons keep their order, and the locked i1 moves last.
        assertEquals(Arrays.asList("i2", "i3", "i1"), order);
        // The first unlocked icon starts selected, and its big image is previewed.
        assertEquals(0, (int) ReflectionHelpers.getField(icons.getAdapter(), "selectedPosition"));
        assertEquals("b2", previewed(activity));
        // The score is shown to one decimal, so 4.25 becomes 4.3.
        assertEquals("4.3", ((TextView) activity.findViewById(R.id.txt_score)).getText().toString());

        // Tapping the locked icon at position 2 shows a toast naming the theme and leaves the
        // selection where it was.
        icons.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_icon).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Cats"));
        assertEquals(0, (int) ReflectionHelpers.getField(icons.getAdapter(), "selectedPosition"));
        icons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_icon).performClick();
        // Tapping the unlocked i3 selects it and previews b3.
        assertEquals(1, (int) ReflectionHelpers.getField(icons.getAdapter(), "selectedPosition"));
        assertEquals("b3", previewed(activity));

        while (next() != null) ;
        activity.findViewById(R.id.btn_install).performClick();
        // Install goes to the theme's market page.
        assertTrue(next().getDataString().startsWith("market://details?id=com.theme.cats&referrer="));
    }

    @Test
    public void detailsStopSpinnerWhenIconImagesFailToLoad() throws Exception {
        // One icon whose image names cannot be loaded.
        ThemeApkEntity theme = new Gson().fromJson("{\"pkg\":\"com.theme.cats\",\"n\":\"Cats\",\"defaultImg\":true,"
                + "\"si\":[{\"img\":\"missing.png\",\"bigImg\":\"missing_big.png\",\"lock\":false}]}", ThemeApkEntity.class);
        // Building the screen from the intent that start() recorded shows that this intent alone
        // is enough to open it.
        StickerDetailsActivity.start(RuntimeEnvironment.getApplication(), theme, "StickerMenu");
        StickerDetailsActivity activity = Robolectric.buildActivity(StickerDetailsActivity.class, next()).setup().get();
        layout(activity);
        View item = ((RecyclerView) activity.findViewById(R.id.list_item)).findViewHolderForAdapterPosition(0).itemView;
        View icon = item.findViewById(R.id.img_icon), spinner = item.findViewById(R.id.img_loading);
        // Waits for at most 50 rounds of 100 ms, about 5 s, and stops early once the icon turns
        // unclickable.
        for (int i = 0; i < 50 && icon.isClickable(); i++) {
            Thread.sleep(100); // the loads fail on Glide's threads; a failure makes the icon unclickable
            shadowOf(getMainLooper()).idle();
        }
        // Once loading has failed, the spinner must be hidden.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    /** The model of the Glide request on the preview view. */
    private static Object previewed(Activity activity) {
        // Reads the model field of the Glide request stored as the preview view's tag; the asserts
        // compare it with a bigImg name.
        return ReflectionHelpers.getField(activity.findViewById(R.id.img_sticker).getTag(), "model");
    }
}
