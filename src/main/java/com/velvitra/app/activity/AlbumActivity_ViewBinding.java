/*
 * Connects AlbumActivity's deleteImg field to the img_delete view, and routes clicks on img_delete
 * and btn_back to onClick through debouncing listeners. unbind() nulls the field, removes both
 * listeners and may be called only once.
 */
package com.velvitra.app.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;

public class AlbumActivity_ViewBinding implements Unbinder {
    private AlbumActivity target;

    private View viewImgDelete;
    private View viewBtnBack;

    public AlbumActivity_ViewBinding(final AlbumActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.img_delete, "field 'deleteImg' and method 'onClick'");
        // castView requires the found view to be an ImageView before assigning it to the field.
        target.deleteImg = Utils.castView(view, R.id.img_delete, "field 'deleteImg'", ImageView.class);
        viewImgDelete = view;
        // Both buttons share one handler, which tells them apart by view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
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
        AlbumActivity target = this.target;
        // A second unbind() throws, because the target reference is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.deleteImg = null;

        // Clearing the listeners drops their hold on the activity.
        viewImgDelete.setOnClickListener(null);
        viewImgDelete = null;
        viewBtnBack.setOnClickListener(null);
        viewBtnBack = null;
    }
}
