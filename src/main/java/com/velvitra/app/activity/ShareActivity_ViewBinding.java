/*
 * Connects ShareActivity to its inflated layout. Required views are found by ID in source, cast,
 * and stored in ten activity fields. The photo, close and back views get debounced click listeners
 * that all call target.onClick. A missing ID or wrong type throws IllegalStateException during
 * construction. unbind, allowed once, nulls the ten fields and detaches the three listeners
 * through the saved view references.
 */
package com.velvitra.app.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;
import com.velvitra.view.ScrollView;

public class ShareActivity_ViewBinding implements Unbinder {
    private ShareActivity target;

    private View viewImgPhoto;

    private View viewImgClose;

    /**
     * btn_back has no activity field, so this is its only reference and is kept for unbind.
     */
    private View viewBtnBack;

    public ShareActivity_ViewBinding(ShareActivity target, View source) {
        this.target = target;

        View view;
        target.mVideoPlay = Utils.findRequiredViewAsType(source, R.id.videoplay, "field 'mVideoPlay'", VideoView.class);
        target.rmWatermarkBtn = Utils.findRequiredViewAsType(source, R.id.img_watermark, "field 'rmWatermarkBtn'", ImageView.class);
        // All three clickable views share onClick, and the view passed in is its only way to tell
        // them apart.
        view = Utils.findRequiredView(source, R.id.img_photo, "field 'imageView' and method 'onClick'");
        target.imageView = Utils.castView(view, R.id.img_photo, "field 'imageView'", ImageView.class);
        viewImgPhoto = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        // The cast checks against the app's own ScrollView class from its view package, not the
        // platform ScrollView.
        target.contentView = Utils.findRequiredViewAsType(source, R.id.sv_content, "field 'contentView'", ScrollView.class);
        view = Utils.findRequiredView(source, R.id.img_close, "field 'closeImg' and method 'onClick'");
        target.closeImg = Utils.castView(view, R.id.img_close, "field 'closeImg'", ImageView.class);
        viewImgClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", RelativeLayout.class);
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'titleTv'", TextView.class);
        // Kept as a plain View with no cast, so any class at this ID fits.
        target.mGpGuideView = Utils.findRequiredView(source, R.id.vs_gp_guide, "field 'mGpGuideView'");
        target.adPanel = Utils.findRequiredViewAsType(source, R.id.ad_panel, "field 'adPanel'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_back, "method 'onClick'");
        viewBtnBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        ShareActivity target = this.target;
        // target is cleared before the rest of the work, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mVideoPlay = null;
        target.rmWatermarkBtn = null;
        target.imageView = null;
        target.recyclerView = null;
        target.contentView = null;
        target.closeImg = null;
        target.titleBar = null;
        target.titleTv = null;
        target.mGpGuideView = null;
        target.adPanel = null;

        viewImgPhoto.setOnClickListener(null);
        viewImgPhoto = null;
        viewImgClose.setOnClickListener(null);
        viewImgClose = null;
        viewBtnBack.setOnClickListener(null);
        viewBtnBack = null;
    }
}
