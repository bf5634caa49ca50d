/*
 * Covers the install referrer broadcasts. A package clicked through ChannelReporter gets the
 * referrer when it is installed and again on its first launch. Its removal clears the cached
 * offer, so a later install sends nothing. ReferrerReceiver records only the first referrer
 * addressed to this app from another package. Broadcasts are read from the shadow application, and
 * the receivers are called directly with built intents.
 */
package com.velvitra.receiver;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;

import com.velvitra.analytics.ChannelReporter;
import com.velvitra.analytics.EventTracker;
import com.velvitra.utils.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Install referrers: sent for a cached offer on install and first launch, dropped on removal, received once. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
    private static final String REFERRER = "faceswap.intent.action.INSTALL_REFERRER";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every broadcast the app has sent is filtered by action, so counts grow across the test as
     * more are sent.
     */
    private List<Intent> sent(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    private void packageEvent(String action, String pkg) {
        // The package name travels as a package: URI in the intent data, as in system package
        // broadcasts.
        new PackageAddedReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
    }

    @Test
    public void installOfAClickedPackageSendsTheReferrerUntilRemoved() {
        // this app's own first launch told the other apps once
        assertEquals(Uri.parse("package:" + app.getPackageName()),
                sent("faceswap.intent.action.FIRST_LAUNCH").get(0).getData());
        // The click caches an offer for com.example.theme only, so installing another package
        // sends no referrer.
        ChannelReporter.reportClick("stickerlist", "com.example.theme");
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertTrue(sent(REFERRER).isEmpty());

        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.theme");
        // The referrer names the offered package and this app as orgPkg. Its referrer text must
        // equal buildReferrer applied to the same source, the sent channel and the offer.
        Intent referrer = sent(REFERRER).get(0);
        assertEquals("com.example.theme", referrer.getStringExtra("offer"));
        assertEquals(app.getPackageName(), referrer.getStringExtra("orgPkg"));
        assertEquals(ChannelReporter.buildReferrer(app.getPackageName(), "stickerlist",
                referrer.getStringExtra("channel"), "com.example.theme"), referrer.getStringExtra("referrer"));

        // A first launch of the offered package sends the referrer a second time.
        packageEvent("faceswap.intent.action.FIRST_LAUNCH", "com.example.theme");
        assertEquals(2, sent(REFERRER).size());
        // Removal clears the cached offer, so the later install leaves the count at 2.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.theme");
        assertNull(CacheManager.getInstance().get("com.example.theme"));
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.theme");
        assertEquals(2, sent(REFERRER).size());
    }

    private int referrerEvents() {
        int count = 0;
        // Only recorded events whose action is "Referrer" are counted; the count is compared
        // against its value before the test.
        for (EventTracker.Builder event : EventTracker.getInstance().getRecorded()) {
            if ("Referrer".equals(event.getAction())) {
                count++;
            }
        }
        return count;
    }

    private void receive(String orgPkg, String offer, String referrer) {
        new ReferrerReceiver().onReceive(app, new Intent(REFERRER)
                .putExtra("orgPkg", orgPkg).putExtra("offer", offer).putExtra("referrer", referrer));
    }

    @Test
    public void referrerAddressedToThisAppIsRecordedOnce() {
        String me = app.getPackageName();
        int before = referrerEvents();
        // A referrer from this app itself and one offering a third package are both ignored, so
        // the count does not change.
        receive(me, me, "own");
        receive("com.example.other", "com.example.third", "elsewhere");
        assertEquals(before, referrerEvents());
        // Of the two referrers from another app addressed to this one, only the first is recorded.
        // The channel read afterwards is "inner".
        receive("com.example.other", me, "utm_source=com.example.other");
        receive("com.example.other", me, "later");
        assertEquals(before + 1, referrerEvents());
        assertEquals("inner", ChannelReporter.getChannel());
    }

    /** Robolectric hands manifest receivers every broadcast, so the guard is read where the system reads it. */
    @Test
    public void onlyAppsSignedLikeThisOneMaySendTheReferrer() throws Exception {
        PackageManager pm = app.getPackageManager();
        // The permission comes from the receiver's manifest entry. It must have signature
        // protection and be granted to this app itself.
        String permission = pm.getReceiverInfo(new ComponentName(app, ReferrerReceiver.class), 0).permission;
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(permission, 0).protectionLevel);
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(permission, app.getPackageName()));
    }
}
