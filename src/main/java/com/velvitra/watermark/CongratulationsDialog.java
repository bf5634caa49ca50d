/*
 * Shows a full-screen dialog with a transparent background, built from the remove-ad layout, whose
 * two buttons both just cancel it. onCreate sets up the window, inflates and sets the content,
 * then binds wowBtn and cancelBtn through ButterKnife. The click listeners can only be attached
 * after that bind, because both fields are null until it runs.
 */
package com.velvitra.watermark;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.camera.snapfliter.R;

public class CongratulationsDialog extends Dialog {
    /**
     * Filled by ButterKnife.bind from R.id.btn_wow; null until onCreate has bound the views.
     */
    @BindView(R.id.btn_wow)
    Button wowBtn;
    @BindView(R.id.btn_cancel)
    Button cancelBtn;

    public CongratulationsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before setContentView, because Android rejects feature
        // requests once content has been added.
        super.onCreate(savedInstanceState);

        LayoutInflater factory = LayoutInflater.from(getContext());
        View dialogView = factory.inflate(R.layout.layout_remove_ad, null);
        setContentView(dialogView);
        // Must follow setContentView, because binding searches the dialog's window for the ids and
        // would not find the buttons earlier.
        ButterKnife.bind(this);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);// 设置dialog 背景为透明
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        // The back key then ends the dialog through the same cancel path the buttons use.
        setCancelable(true);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        wowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

}
