/*
 * Tests the rating guide that the home screen's back key can open, and the feedback screen. The
 * shared FeedbackManager counts shares and keeps the rated flag. backOnHome() reports whether a
 * fresh home screen opened the guide, and rateAndSend() plays the star fill, sets a rating and
 * returns the activity this led to. The feedback-screen test loads the asset page and checks the
 * web view's file chooser and its JavaScript bridge.
 */
package com.velvitra.app.activity.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.camera.snapfliter.R;
import com.velvitra.app.activity.HomeActivity;
import com.velvitra.view.ratingbar.ScaleRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating guide after shares, and the feedback screen with its page. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * A process-wide instance, so the counts it holds carry over between calls within a test.
     */
    private final FeedbackManager manager = FeedbackManager.getInstance();

    /** Presses back on a new home screen; returns the rating guide it opened, or null. */
    private RatingGuideDialog backOnHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Compared by identity after the key press, so an earlier dialog that is still the latest
        // does not count as a new guide.
        Dialog before = ShadowDialog.getLatestDialog();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest instanceof RatingGuideDialog ? (RatingGuideDialog) latest : null;
    }

    private float stars(RatingGuideDialog dialog) {
        ScaleRatingBar bar = dialog.findViewById(R.id.scale_ratingbar);
        // Reads the bar's rating field directly, which is the value the fill animation moves.
        return ReflectionHelpers.getField(bar, "rating");
    }

    @Test
    public void guideOpensOnBackAfterMoreSharesThanTheLimitUntilRated() {
        // One share leaves back without a guide; a second share makes the guide appear.
        manager.onShared();
        assertNull(backOnHome());
        manager.onShared();
        RatingGuideDialog dialog = backOnHome();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_feedback).performClick();
        // Sending from the guide marks the app as rated, after which another share brings no
        // guide.
        assertTrue(manager.isStarred());
        manager.onShared();
        assertNull(backOnHome());
    }

    private Intent rateAndSend(int rating) {
        // A plain Activity is enough here; show() returns true when it puts up the guide.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(RatingGuideDialog.show(activity));
        RatingGuideDialog dialog = (RatingGuideDialog) ShadowDialog.getLatestDialog();
        // The stars fill one at a time, one more every 150 ms, until all five are lit.
        for (int i = 1; i <= 5; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
            assertEquals(i, stars(dialog), 0);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        ((ScaleRatingBar) dialog.findViewById(R.id.scale_ratingbar)).setRating(rating);
        dialog.findViewById(R.id.btn_feedback).performClick();
        assertFalse(dialog.isShowing());
        // Sending closes the guide; the activity it started is returned.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void starsFillThenLowRatingGoesToFeedbackHighToTheStore() {
        // 3 stars lead to the feedback screen and 4 lead to the app's market page, so the split
        // lies between those two ratings.
        assertEquals(FeedbackActivity.class.getName(), rateAndSend(3).getComponent().getClassName());
        assertEquals("market://details?id=com.camera.snapfliter", rateAndSend(4).getDataString());
    }

    @Test
    public void closingResetsTheCounters() {
        manager.onShared();
        manager.onShared();
        manager.onShared();
        backOnHome().findViewById(R.id.btn_close).performClick();
        // Closing clears the share count and the rated flag; after that, two more shares still
        // bring no guide.
        assertEquals(0, manager.getStarTimes());
        assertFalse(manager.isStarred());
        manager.onShared();
        manager.onShared();
        assertNull(backOnHome());
    }

    @Test
    public void feedbackScreenLoadsThePagePicksAnImageAndGoesBack() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/fb/index.html"));
        // The page posts to the content server, which allows any origin: its script needs no file access.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A one-slot holder the callbacks below can write into, since a lambda can only capture
        // effectively final locals.
        final Uri[][] received = new Uri[1][];

        chrome.onShowFileChooser(web, value -> received[0] = value, null);
        // The chooser is started for a result, and its reply is fed back with receiveResult.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked image reaches the page's callback as a one-element array.
        assertArrayEquals(new Uri[]{picked}, received[0]);

        chrome.onShowFileChooser(web, value -> received[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the callback with null.
        assertNull(received[0]);

        // The page's script reaches the app through the interface registered as "android".
        // backPressed finishes the screen once the main looper runs.
        JsInterface bridge = (JsInterface) shadowOf(web).getJavascriptInterface("android");
        bridge.backPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
