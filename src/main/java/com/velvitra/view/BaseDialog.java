package com.velvitra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import butterknife.ButterKnife;

/**
 * Wraps a title-less dialog showing the subclass's layout. The subclass's views are bound before
 * its own constructor body runs.
 */
public abstract class BaseDialog {

    protected Dialog dialog;

    public BaseDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(getLayoutId(), null);
        dialog.setContentView(view);
        ButterKnife.bind(this, view);
    }

    public abstract int getLayoutId();

    public void showDialog() {
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public void setCancelableOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }
}
