/*
 * Binds WatermarkTaskDialog's eleven view fields from an inflated hierarchy and clears them again
 * on unbind. ButterKnife instantiates it by class name when the dialog calls bind. Every lookup is
 * required, so each layout the dialog inflates must contain all eleven ids, or binding throws
 * before any listener is set.
 */
package com.velvitra.watermark;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;
import com.duapps.ad.DuAdMediaView;

public class WatermarkTaskDialog_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which then serves as the already-unbound marker.
     */
    private WatermarkTaskDialog target;

    public WatermarkTaskDialog_ViewBinding(WatermarkTaskDialog target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type, and
        // the quoted field name labels that error.
        target.titleView = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'titleView'", TextView.class);
        target.installBtn = Utils.findRequiredViewAsType(source, R.id.btn_install, "field 'installBtn'", Button.class);
        target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'cancelBtn'", Button.class);
        target.adImg = Utils.findRequiredViewAsType(source, R.id.img_ad, "field 'adImg'", ImageView.class);
        target.iconImg = Utils.findRequiredViewAsType(source, R.id.img_app_icon, "field 'iconImg'", ImageView.class);
        target.appNameTv = Utils.findRequiredViewAsType(source, R.id.txt_app_name, "field 'appNameTv'", TextView.class);
        target.appDescTv = Utils.findRequiredViewAsType(source, R.id.txt_app_desc, "field 'appDescTv'", TextView.class);
        // contentView is typed only as View, so a plain lookup with no cast is enough.
        target.contentView = Utils.findRequiredView(source, R.id.content_panel, "field 'contentView'");
        target.adChoicesContainer =
                Utils.findRequiredViewAsType(source, R.id.ad_choices_container, "field 'adChoicesContainer'",
                        LinearLayout.class);
        target.mMediaView = Utils.findRequiredViewAsType(source, R.id.native_ad_media, "field 'mMediaView'",
                DuAdMediaView.class);
        target.contentRl = Utils.findRequiredViewAsType(source, R.id.content_rl, "field 'contentRl'",
                ViewGroup.class);
    }

    @Override
    public void unbind() {
        WatermarkTaskDialog target = this.target;
        // Unbinding twice throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the dialog's references to the view tree; using any of them
        // afterwards throws NullPointerException.
        target.titleView = null;
        target.installBtn = null;
        target.cancelBtn = null;
        target.adImg = null;
        target.iconImg = null;
        target.appNameTv = null;
        target.appDescTv = null;
        target.contentView = null;
        target.adChoicesContainer = null;
        target.mMediaView = null;
        target.contentRl = null;
    }
}
