package com.velvitra.share;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

/**
 * One entry of the share row: an app that takes the media, or one of the screen's own entries
 * (delete, more), which have only an icon.
 */
public class ShareItem {
    public Drawable icon;
    public String name;
    public ActivityInfo appInfo;
    public String packageName;
}
