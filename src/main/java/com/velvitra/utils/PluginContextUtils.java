package com.velvitra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.velvitra.core.init.ContextInitializer;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads stickers from the assets of the app and of installed theme packs. A pack keeps its
 * stickers like the app does: "sticker/ic_main_pack.png" is the pack's icon and each folder
 * "sticker/<name>/" is one sticker, with "icon.png" as its grid icon.
 */
public class PluginContextUtils {

    private static final String STICKER_DIR = "sticker";
    private static final String PACK_ICON = "ic_main_pack.png";
    private static final String STICKER_ICON = "icon.png";

    /**
     * The package's context, for reading its assets; the app's own for its own package, null when
     * the package is not installed.
     */
    public static Context createPluginContext(String pkg) {
        Context context = ContextInitializer.getContext();
        if (context.getPackageName().equals(pkg)) {
            return context;
        }
        try {
            return context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Entries of the "sticker" asset folder of the given context, or of the app when it is null.
     * Some asset managers list nested files ("bunny/icon.png"); each counts once, by its first
     * segment.
     */
    public static String[] listStickerFiles(Context context) {
        Context source = context != null ? context : ContextInitializer.getContext();
        String[] entries;
        try {
            entries = source.getAssets().list(STICKER_DIR);
        } catch (IOException e) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String entry : entries) {
            int slash = entry.indexOf('/');
            names.add(slash < 0 ? entry : entry.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }

    /** Asset path of a pack's icon inside the pack. */
    public static String getPluginIcon() {
        return STICKER_DIR + File.separator + PACK_ICON;
    }

    /**
     * The grid icon of one sticker of a pack, or null.
     */
    public static Bitmap loadStickerBitmap(String pkg, String stickerName) {
        Context context = createPluginContext(pkg);
        if (context == null) {
            return null;
        }
        return BitmapUtils.decodeBitmap(PathUtils.resolvePath(stickerName), STICKER_ICON, context.getAssets(), null);
    }

    /**
     * The stickers bundled in the package's assets, each marked downloaded, with its icon as an
     * android_asset address (loadable for the app's own package).
     */
    public static StickerCategoryEntity getStickerCategory(String pkg) {
        StickerCategoryEntity category = new StickerCategoryEntity();
        category.setPkg(pkg);
        List<StickerDetailEntity> details = new ArrayList<>();
        Context context = createPluginContext(pkg);
        String[] entries = context != null ? listStickerFiles(context) : null;
        if (entries != null) {
            for (String entry : entries) {
                if (PACK_ICON.equals(entry)) {
                    continue;
                }
                StickerDetailEntity detail = new StickerDetailEntity();
                detail.setN(entry);
                detail.setIc("file:///android_asset/" + PathUtils.resolvePath(entry) + "/" + STICKER_ICON);
                detail.setDownStatus(StickerDetailEntity.DOWNLOADED);
                details.add(detail);
            }
        }
        category.setD(details);
        return category;
    }

    /**
     * Installed packages, other than the app, that carry a sticker pack icon in their assets.
     */
    public static List<String> getPluginPackageNames() {
        Context context = ContextInitializer.getContext();
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.equals(context.getPackageName())) {
                continue;
            }
            Context plugin = createPluginContext(info.packageName);
            if (plugin == null) {
                continue;
            }
            try {
                plugin.getAssets().open(getPluginIcon()).close();
                names.add(info.packageName);
            } catch (IOException e) {
                // not a sticker pack
            }
        }
        return names;
    }
}
