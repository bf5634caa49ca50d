package com.velvitra.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed apps that can receive a media file through ACTION_SEND.
 */
public class MediaRepository {
    private static MediaRepository instance;
    private Context context;

    private MediaRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MediaRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRepository(context);
        }
        return instance;
    }

    /**
     * Returns a new list the caller may extend: one item per activity taking ACTION_SEND for the
     * mime type, with its icon, label and package.
     */
    public List<ShareItem> queryShareTargets(String mimeType, String path) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        List<ShareItem> items = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            ShareItem item = new ShareItem();
            item.appInfo = info.activityInfo;
            item.packageName = info.activityInfo.packageName;
            item.name = String.valueOf(info.loadLabel(pm));
            item.icon = info.loadIcon(pm);
            items.add(item);
        }
        return items;
    }
}
