package com.velvitra.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.camera.snapfliter.R;
import com.velvitra.core.init.ContextInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Package, market, device and screen-transition helpers.
 */
public class AppUtils {

    /**
     * The package name is appended to these prefixes, then an optional referrer query.
     */
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    private static Context context() {
        return ContextInitializer.getContext();
    }

    public static String getCurrentPackageName() {
        return context().getPackageName();
    }

    public static boolean isInstalled(String pkg) {
        // A null or empty name gives false without asking the package manager.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNotInstalled(String pkg) {
        return !isInstalled(pkg);
    }

    /**
     * A theme pack takes effect as soon as its package is installed.
     */
    public static boolean isThemeApplied(String pkg) {
        return isInstalled(pkg);
    }

    /**
     * Starts an installed package and returns true; otherwise opens its store page with the
     * referrer and returns false.
     */
    public static boolean openOrInstall(String pkg, String referrer) {
        // Only packages with a launcher activity have a launch intent, so an installed package
        // without one is also sent to the store.
        if (openLaunchIntent(pkg)) {
            return true;
        }
        openGooglePlay(pkg, referrer);
        return false;
    }

    public static void openApp(String pkg) {
        openOrInstall(pkg, homeSource());
    }

    /**
     * Starts the package when it is installed, else opens the market at url.
     */
    public static void openMarket(String pkg, String url) {
        if (!openLaunchIntent(pkg)) {
            // This overload has no web fallback, so when nothing handles url nothing opens.
            openMarket(context(), url);
        }
    }

    public static void openMarket(Context context, String url) {
        viewUri(context, url, null);
    }

    public static void openGooglePlay(String pkg, String referrer) {
        String query = TextUtils.isEmpty(referrer) ? "" : "&referrer=" + Uri.encode(referrer);
        viewUri(context(), MARKET_DETAILS + pkg + query, WEB_DETAILS + pkg + query);
    }

    public static void openGooglePlay(Context context, String pkg) {
        viewUri(context, MARKET_DETAILS + pkg, WEB_DETAILS + pkg);
    }

    /** This app's own store page. */
    public static String getMarketUrl() {
        // Carries no referrer and has no web form.
        return MARKET_DETAILS + getCurrentPackageName();
    }

    /** A store search for the given name. */
    public static String marketUri(String name) {
        return "market://search?q=" + Uri.encode(name);
    }

    public static String stickerListSource() {
        return referrer("stickerlist");
    }

    public static String homeSource() {
        return referrer("homepage");
    }

    public static String storeSource() {
        return referrer("store");
    }

    public static String menuSource() {
        return referrer("market");
    }

    private static String referrer(String medium) {
        // For package com.x and medium "store" this gives "utm_source=com.x&utm_medium=store".
        return "utm_source=" + getCurrentPackageName() + "&utm_medium=" + medium;
    }

    private static boolean openLaunchIntent(String pkg) {
        Intent launch = TextUtils.isEmpty(pkg) ? null
                : context().getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            return false;
        }
        // The flag lets the activity start from a context that is not an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(launch);
        return true;
    }

    /**
     * Opens uri; without an app for it, the web address is opened instead when there is one.
     */
    private static void viewUri(Context context, String uri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The retry passes null, so there is one fallback at most; if the web address also has
            // no handler, nothing is opened.
            if (webUri != null) {
                viewUri(context, webUri, null);
            }
        }
    }

    public static String joinParams(String[] params) {
        // For example {"a", "b"} becomes "a|b".
        return TextUtils.join("|", params);
    }

    public static void startTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_right, R.anim.fade_out);
    }

    public static void finishTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives 0 when the package info can't be read.
        return info != null ? info.versionCode : 0;
    }

    public static String getRevision(Context context) {
        return String.valueOf(getVersionCode(context));
    }

    public static String getAppVersion() {
        PackageInfo info = getPackageInfo(context());
        // Gives "" when the package info can't be read.
        return info != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The store the app is distributed through. */
    public static String getChannel() {
        return "gp";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSimNetwork() {
        TelephonyManager manager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // Gives "" when there is no telephony service.
        return manager != null ? manager.getSimOperatorName() : "";
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The file behind a picked content: the file of a file:// result, the media store's path of a
     * content:// one, or else a copy of the content in the cache directory. "" when nothing was
     * picked or it can't be read.
     */
    public static String getFilePath(Context context, Intent chooserIntent, Intent data) {
        // A missing result, or one without a Uri, gives "".
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Providers without this column may throw or give no row; either way the method goes
            // on to copy the content.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // A row whose DATA is null also falls through to the copy.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            // The time in the name keeps each pick in its own file, so an earlier copy is not
            // overwritten.
            File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            // readAll holds the whole content in memory before it is written.
            out.write(FileUtils.readAll(in));
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open, read or write gives "".
            return "";
        } finally {
            // Both streams are closed whether or not the copy succeeded; close skips a null
            // stream.
            FileUtils.close(in);
            FileUtils.close(out);
        }
    }
}
