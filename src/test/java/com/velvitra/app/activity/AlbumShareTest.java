/*
 * Tests, with native graphics, saving a previewed photo, the album grid and the share screen.
 * setUp turns ad fill off so no ad tile lands at a random grid position, runs AsyncTasks inline
 * and empties the album directory, so each test sees only the files it writes through file().
 * Helpers lay an activity out at 480 px wide, open the album, reach a grid cell and read the
 * adapter's edit mode by reflection. The share helpers register fake apps that accept ACTION_SEND
 * for a MIME type and tap rows of the target list. Most tests read started activities with next(),
 * which removes them from the application's queue.
 */
package com.velvitra.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.snapfliter.R;
import com.duapps.ad.DuNativeAd;
import com.velvitra.Finger;
import com.velvitra.app.AppDirs;
import com.velvitra.data.MediaItem;
import com.velvitra.sticker.view.CameraGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving a photo, the album, and the share screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumShareTest {
    /**
     * The album directory from AppDirs; emptied before every test and filled only through file().
     */
    private File dir;

    @Before
    public void setUp() {
        DuNativeAd.setNoFill(true); // no ad entry at a random grid position
        // AsyncTasks run on the calling thread, so album loading is finished by the time setup()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dir = new File(AppDirs.getAlbumDir());
        // Only direct children are deleted, and the directory must exist, since listFiles()
        // returns null otherwise and the loop would throw.
        for (File f : dir.listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        // Boolean.getBoolean is false when the system property "duad.nofill" is unset, so ads are
        // back to filling unless the run sets it.
        DuNativeAd.setNoFill(Boolean.getBoolean("duad.nofill"));
    }

    private static void layout(Activity activity) {
        layout(activity, 800);
    }

    /**
     * The width is always exactly 480 px; only the height varies, 800 px by default.
     */
    private static void layout(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, height);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Writes a 40 by 30 px JPEG whatever the extension, so .mp4 files hold image data too, and
     * sets the modification time the album sorts on.
     */
    private File file(String name, long modified) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        f.setLastModified(modified);
        return f;
    }

    /**
     * Reads the application-wide queue, so starts from any activity appear here, but not the ones
     * recorded by startActivityForResult.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AlbumActivity album() {
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        layout(activity);
        return activity;
    }

    private static View cell(AlbumActivity activity, int position) {
        // getChildAt counts visible children, which match adapter positions only while the grid is
        // scrolled to the top.
        return ((GridView) activity.findViewById(R.id.grid_view)).getChildAt(position).findViewById(R.id.imageview);
    }

    private static boolean editMode(AlbumActivity activity) {
        Object adapter = ((GridView) activity.findViewById(R.id.grid_view)).getAdapter();
        // isEditMode is reached by reflection on whatever adapter the grid holds.
        return ReflectionHelpers.callInstanceMethod(adapter, "isEditMode");
    }

    @Test
    public void savingPreviewedPhotoWritesWatermarkedJpgAndOpensShare() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera at id 0 so MainActivity has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraGLSurfaceView view = activity.findViewById(R.id.face_camera_preview);
        view.onSurfaceCreated(null, null); // the camera opens when the GL surface is ready
        view.onSurfaceChanged(null, 320, 480);
        // One second lets the delayed camera start-up tasks run before the preview is shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Calls the private showPhotoPreview with a solid blue 300 by 400 bitmap instead of
        // capturing a frame.
        ReflectionHelpers.callInstanceMethod(activity, "showPhotoPreview", ClassParameter.from(Bitmap.class, photo));
        while (next() != null) ;
        // The loop above removed every earlier start, so the next queued start is the one the save
        // causes.
        activity.findViewById(R.id.img_save_result).performClick();

        File[] saved = dir.listFiles();
        // Exactly one file, because setUp emptied the directory.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap out = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        Bitmap mark = BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark);
        // Samples the centre of where the watermark should sit, 2 px from the right and 4 px from
        // the bottom; with a 300 px wide output and a 60 px wide mark, x is 300 - 2 - 30 = 268.
        int x = out.getWidth() - 2 - mark.getWidth() / 2, y = out.getHeight() - 4 - mark.getHeight() / 2;
        int drawn = out.getPixel(x, y), markColor = mark.getPixel(mark.getWidth() / 2, mark.getHeight() / 2);
        // Compares by closeness rather than equality, since JPEG compression shifts colours.
        assertTrue(distance(drawn, markColor) < distance(drawn, Color.BLUE));
        // A corner away from the mark must stay blue within a summed channel difference of 30.
        assertTrue(distance(out.getPixel(10, 10), Color.BLUE) < 30);
        Intent share = next();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen takes the photo's path in the extra named "video_play_path" as well.
        assertEquals(saved[0].getPath(), share.getStringExtra("video_play_path"));
    }

    /**
     * Sum of absolute red, green and blue differences, ignoring alpha; blue against black gives 0
     * + 0 + 255 = 255.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void albumListsNewestFirstWithVideoDuration() throws Exception {
        // Modification times put b.mp4 first, then c.jpg, then a.jpg when sorted newest first.
        File old = file("a.jpg", 1000000L);
        File video = file("b.mp4", 3000000L);
        File mid = file("c.jpg", 2000000L);
        // 5000 ms of duration metadata for the video, shown below as "00:05".
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        AlbumActivity activity = album();
        GridView grid = activity.findViewById(R.id.grid_view);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) paths.add(((MediaItem) grid.getItemAtPosition(i)).getPath());
        assertEquals(Arrays.asList(video.getAbsolutePath(), mid.getAbsolutePath(), old.getAbsolutePath()), paths);
        assertEquals("00:05", ((TextView) grid.getChildAt(0).findViewById(R.id.txt)).getText().toString());
    }

    @Test
    public void emptyAlbumShowsCameraTileThatOpensCamera() {
        AlbumActivity activity = album();
        GridView grid = activity.findViewById(R.id.grid_view);
        // An empty album still has one item, of type 0, the camera tile.
        assertEquals(1, grid.getCount());
        assertEquals(0, ((MediaItem) grid.getItemAtPosition(0)).getType());
        cell(activity, 0).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // Opening the camera from the tile also finishes the album.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingItemOpensShare() throws Exception {
        File photo = file("a.jpg", 1000000L);
        AlbumActivity activity = album();
        cell(activity, 0).performClick();
        // A tapped item is opened with startActivityForResult, so it is read from the activity's
        // queue, with request code 100.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), started.intent.getStringExtra("video_play_path"));
        assertEquals(100, started.requestCode);
    }

    @Test
    public void longPressSelectDeleteRemovesExactlySelected() throws Exception {
        File a = file("a.jpg", 3000000L), b = file("b.jpg", 2000000L), c = file("c.jpg", 1000000L);
        AlbumActivity activity = album();
        // The long press enters edit mode and selects the pressed item, which is why a is deleted
        // later without a tap of its own.
        cell(activity, 0).performLongClick();
        // Lays the grid out again so the cells are rebound in edit mode before the next tap.
        layout(activity);
        assertTrue(editMode(activity));
        cell(activity, 1).performClick();
        activity.findViewById(R.id.img_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(a.exists());
        dialog.findViewById(R.id.confirm_btn).performClick();
        // Runs the posted work that refreshes the grid after deleting.
        shadowOf(getMainLooper()).idle();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        // Only c is left, and no camera tile is added while media remain.
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid_view)).getCount());
        assertFalse(editMode(activity));
    }

    @Test
    public void backLeavesEditModeFirst() throws Exception {
        file("a.jpg", 1000000L);
        AlbumActivity activity = album();
        cell(activity, 0).performLongClick();
        // The first back press only leaves edit mode; the second finishes.
        activity.onBackPressed();
        assertFalse(editMode(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Counts the metadata retrievers opened on a path and not released. */
    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static, so it is shared by every retriever and reset by the test that uses it.
         */
        static int open;
        /**
         * Keeps a release without setDataSource, or a second release, from lowering the count.
         */
        private boolean opened;

        @Implementation
        protected void setDataSource(String path) {
            opened = true;
            open++;
            // The parent still serves the metadata registered with addMetadata.
            super.setDataSource(path);
        }

        @Implementation
        protected void release() {
            if (opened) open--;
            opened = false;
        }
    }

    @Test
    @Config(shadows = CountingRetriever.class)
    public void listingVideosReleasesTheirRetrievers() throws Exception {
        CountingRetriever.open = 0;
        file("a.mp4", 1000000L);
        file("b.mp4", 2000000L);
        album();
        // Zero means every retriever opened for the two videos was released.
        assertEquals(0, CountingRetriever.open);
    }

    @Test
    public void longPressOnCameraTileLeftAfterDeletingAllDoesNotEnterEditMode() throws Exception {
        File a = file("a.jpg", 1000000L);
        AlbumActivity activity = album();
        Finger.longPress(activity, cell(activity, 0));
        // Waits for the delete button to slide in so it can receive the tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); // the delete button slides in
        Finger.tap(activity, activity.findViewById(R.id.img_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Lays the grid out again after deleting so cell 0 holds the camera tile.
        layout(activity);
        assertFalse(a.exists());
        Finger.longPress(activity, cell(activity, 0)); // the camera tile, in the photo's cell
        assertFalse(editMode(activity));
    }

    @Test
    public void arrangeAdsAddsCameraTileAndMovesAd() {
        // Type 0 is the camera tile and type 3 the ad: an album with only an ad gets the camera
        // tile first and keeps the ad after it.
        List<MediaItem> onlyAd = arrange(3);
        assertEquals(Arrays.asList(0, 3), types(onlyAd));
        // With media present no camera tile is added; the ad moves behind both items here, and to
        // index 4 of six in the next case.
        assertEquals(Arrays.asList(2, 1, 3), types(arrange(3, 2, 1)));
        assertEquals(Arrays.asList(2, 2, 2, 2, 3, 2), types(arrange(2, 3, 2, 2, 2, 2)));
        assertEquals(Arrays.asList(0), types(arrange()));
    }

    private static List<MediaItem> arrange(int... types) {
        List<MediaItem> items = new ArrayList<>();
        for (int t : types) {
            MediaItem item = new MediaItem();
            item.setType(t);
            items.add(item);
        }
        // arrangeAds is private and static, so it is called by reflection with the list typed as
        // List.
        return ReflectionHelpers.callStaticMethod(AlbumActivity.class, "arrangeAds", ClassParameter.from(List.class, items));
    }

    private static List<Integer> types(List<MediaItem> items) {
        List<Integer> types = new ArrayList<>();
        for (MediaItem item : items) types.add(item.getType());
        return types;
    }

    // ---- Share ----

    private static void installSendApp(String pkg, String mimeType) throws Exception {
        // Installs a package with one activity, pkg + ".Send", whose filter accepts ACTION_SEND
        // for the given MIME type, so the share screen's query finds it only for matching files.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".Send");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(mimeType);
        pm.addIntentFilterForActivity(component, filter);
    }

    private static ShareActivity share(Intent intent) {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        layout(activity);
        return activity;
    }

    private static Intent shareIntent(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("video_play_path", path);
    }

    private static void tapTarget(ShareActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition needs the list to be laid out, which share() does
        // before returning.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void shareShowsPhotoListsTargetsForTypeAndSendsToTappedApp() throws Exception {
        installSendApp("com.example.photos", "image/*");
        // The video app does not match a JPEG, so only the photo app is listed.
        installSendApp("com.example.videos", "video/*");
        File photo = file("a.jpg", 1000000L);
        ShareActivity activity = share(shareIntent(photo.getAbsolutePath()));
        assertTrue(((ImageView) activity.findViewById(R.id.img_photo)).getDrawable() instanceof BitmapDrawable);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount()); // the photo app, delete, more
        tapTarget(activity, 0);
        Intent sent = next();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.photos", sent.getComponent().getPackageName());
        // The file is sent as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareMoreOpensChooser() throws Exception {
        ShareActivity activity = share(shareIntent(file("a.jpg", 1000000L).getAbsolutePath()));
        // With no apps installed the list is delete then more, so position 1 is more.
        tapTarget(activity, 1);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void sharePlaysVideoAndDeleteAsksThenRemovesFileAndAlbumCopy() throws Exception {
        File recorded = file("tmp1.mp4", 1000000L);
        File copy = file("b.mp4", 1000000L);
        ShareActivity activity = share(shareIntent(recorded.getAbsolutePath())
                .putExtra("actual_file_path", copy.getAbsolutePath()));
        // 200 ms lets the video view start playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowVideoView video = shadowOf((android.widget.VideoView) activity.findViewById(R.id.videoplay));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(recorded.getAbsolutePath(), video.getVideoURIString());

        tapTarget(activity, 0); // delete (no video app installed)
        // The recording survives until the dialog is confirmed.
        assertTrue(recorded.exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertFalse(recorded.exists());
        assertFalse(copy.exists());
        // After deleting, the screen reports RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingPreviewExpandsAndBackCollapses() throws Exception {
        ShareActivity activity = share(shareIntent(file("a.jpg", 1000000L).getAbsolutePath()));
        // The tap expands the preview; 500 ms lets the animation finish.
        activity.findViewById(R.id.img_photo).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // panelExpanded is a private field read by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "panelExpanded"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_close).getVisibility());
        // While expanded, back collapses the preview instead of finishing.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "panelExpanded"));
        assertFalse(activity.isFinishing());
        // The ad panel is visible again after collapsing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_panel).getVisibility());
    }

    /** Opens the album's only photo with a tap on its cell. */
    private ShareActivity sharePhotoFromAlbum() throws Exception {
        // Goes through the album so the share screen gets exactly the intent a tap on the cell
        // sends.
        file("a.jpg", 1000000L);
        AlbumActivity album = album();
        Finger.tap(album, cell(album, 0));
        return share(shadowOf(album).getNextStartedActivityForResult().intent);
    }

    @Test
    public void photoSmallerThanPreviewKeepsWatermarkButtonOnScreen() throws Exception {
        ShareActivity activity = sharePhotoFromAlbum(); // 40x30 px, the preview is 400 px high
        layout(activity);
        View button = activity.findViewById(R.id.img_watermark);
        // The message shows the left..right bounds when the button falls outside the 480 px width.
        assertTrue(button.getLeft() + ".." + button.getRight(), button.getLeft() >= 0 && button.getRight() <= 480);
    }

    @Test
    public void contentScrollsAgainAfterPreviewExpandsAndCloses() throws Exception {
        ShareActivity activity = sharePhotoFromAlbum();
        Finger.tap(activity, activity.findViewById(R.id.img_photo));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Finger.tap(activity, activity.findViewById(R.id.img_close));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        layout(activity, 400); // a short screen: the content is taller than it
        View content = activity.findViewById(R.id.sv_content);
        // Dragging 100 px must scroll the content, so scrolling is not left off after expanding
        // and closing the preview.
        Finger.drag(activity, content, 100);
        assertTrue(content.getScrollY() > 0);
    }
}
