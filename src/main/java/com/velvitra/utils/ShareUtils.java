/*
 * Builds an ACTION_SEND intent that carries a file Uri of the stored path, typed image or video by
 * mediaType, and starts it either through a titled system chooser or aimed at one activity. Both
 * paths add FLAG_ACTIVITY_NEW_TASK, so the given context need not be an activity.
 */
package com.velvitra.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.camera.snapfliter.R;

import java.io.File;

/**
 * Sends one media file with ACTION_SEND, to a chosen app or through the system chooser.
 */
public class ShareUtils {
    private Context context;
    private String path;
    private int mediaType;

    /**
     * @param mediaType 0 for an image, 1 for a video
     */
    public ShareUtils(Context context, String path, int mediaType) {
        this.context = context;
        this.path = path;
        this.mediaType = mediaType;
    }

    public void shareWithChooser() {
        // The chooser title comes from the share_title string resource.
        Intent chooser = Intent.createChooser(buildIntent(), context.getString(R.string.share_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public void shareToApp(ActivityInfo appInfo, String text) {
        Intent intent = buildIntent();
        // Naming the exact activity skips the chooser; the text extra is added only when the text
        // is non-empty.
        intent.setClassName(appInfo.packageName, appInfo.name);
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mediaType == 0 ? "image/*" : "video/*");
        // The path is turned into a Uri as is; whether the file exists is not checked here.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        return intent;
    }
}
