/*
 * Builds a title-less, transparent, non-cancelable dialog holding only a progress bar, and keeps
 * it in a static field so any caller can close it later through dismissLoading without holding a
 * reference.
 */
package com.velvitra.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * One spinner dialog at a time; showing it again replaces the previous one.
 */
public class LoadingDialog {

    private static Dialog dialog;

    public static void showLoading(Activity activity) {
        dismissLoading();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot close it; only dismissLoading does.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismissLoading() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog is already hidden, so the field holds no old dialog and
            // its activity.
            dialog = null;
        }
    }
}
