/*
 * Looks up StickerDetailsActivity's views by id in the given source view and stores them in its
 * fields. Taps on the back and install buttons are routed to its onClick. The constructor needs a
 * source that already holds every listed id. unbind reverses the binding and may run only once.
 */
package com.velvitra.app.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;

public class StickerDetailsActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null on unbind, which is how a second unbind is detected.
     */
    private StickerDetailsActivity target;

    /**
     * Kept so that unbind can detach the click listener.
     */
    private View viewBtnBack;

    private View viewBtnInstall;

    public StickerDetailsActivity_ViewBinding(final StickerDetailsActivity target, View source) {
        this.target = target;

        View view;
        // If an id is missing or has the wrong view type, this fails with an error naming the
        // field.
        target.iconRv = Utils.findRequiredViewAsType(source, R.id.list_item, "field 'iconRv'", RecyclerView.class);
        target.imgModel = Utils.findRequiredViewAsType(source, R.id.img_model, "field 'imgModel'", ImageView.class);
        target.imgSticker = Utils.findRequiredViewAsType(source, R.id.img_sticker, "field 'imgSticker'", ImageView.class);
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'titleTv'", TextView.class);
        target.detailTv = Utils.findRequiredViewAsType(source, R.id.txt_detail, "field 'detailTv'", TextView.class);
        target.scoreTv = Utils.findRequiredViewAsType(source, R.id.txt_score, "field 'scoreTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_back, "method 'onClick'");
        viewBtnBack = view;
        // The debouncing listener ignores further taps until the main thread has handled the first
        // one, so a quick double tap calls onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_install, "method 'onClick'");
        viewBtnInstall = view;
        // Both buttons call the same onClick, which receives the tapped view.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        StickerDetailsActivity target = this.target;
        // A second unbind throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iconRv = null;
        target.imgModel = null;
        target.imgSticker = null;
        target.titleTv = null;
        target.detailTv = null;
        target.scoreTv = null;

        // Removing the listeners drops the anonymous classes that hold target, so the views no
        // longer keep the activity alive.
        viewBtnBack.setOnClickListener(null);
        viewBtnBack = null;
        viewBtnInstall.setOnClickListener(null);
        viewBtnInstall = null;
    }
}
