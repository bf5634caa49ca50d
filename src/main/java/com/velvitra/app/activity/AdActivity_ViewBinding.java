/*
 * Connects AdActivity's annotated fields to views found in the given source view, and routes
 * btn_back clicks to onButtonClick through a debouncing listener. unbind() reverses all of this
 * and may be called only once.
 */
package com.velvitra.app.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;
import com.velvitra.view.AspectImageView;

public class AdActivity_ViewBinding implements Unbinder {
    private AdActivity target;

    private View viewBtnBack;

    public AdActivity_ViewBinding(final AdActivity target, View source) {
        this.target = target;

        View view;
        target.mAdView = Utils.findRequiredViewAsType(source, R.id.ad_container, "field 'mAdView'", LinearLayout.class);
        target.mAdDefault = Utils.findRequiredView(source, R.id.ad_defalut, "field 'mAdDefault'");
        target.mImage = Utils.findRequiredViewAsType(source, R.id.img_ad, "field 'mImage'", AspectImageView.class);
        view = Utils.findRequiredView(source, R.id.btn_back, "method 'onButtonClick'");
        viewBtnBack = view;
        // The debouncing listener ignores rapid repeat clicks before calling the activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButtonClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        AdActivity target = this.target;
        // A second unbind() throws, because the target reference is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAdView = null;
        target.mAdDefault = null;
        target.mImage = null;

        // Removing the listener drops the anonymous listener's hold on the activity.
        viewBtnBack.setOnClickListener(null);
        viewBtnBack = null;
    }
}
