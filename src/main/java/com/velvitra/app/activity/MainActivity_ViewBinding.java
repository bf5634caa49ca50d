/*
 * Connects MainActivity to its inflated layout. Each required view is found by ID in source, cast
 * to the type of the matching MainActivity field, and stored there. Eight clickable views get
 * debounced click listeners, each calling its own activity method. Of these, switchBeautyFilter
 * receives its view as an ImageButton and showSticker receives nothing. The constructor throws
 * IllegalStateException at the first missing ID or wrong type, so removing or retyping any listed
 * view in the layout breaks the screen at creation. unbind, allowed once, nulls every field set
 * here and removes the listeners through the saved view references.
 */
package com.velvitra.app.activity;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;
import com.velvitra.view.LightImageButton;
import com.velvitra.view.RecordButton2;
import com.velvitra.view.RedDotImageButton;
import com.velvitra.view.VerticalSeekBar;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind. Null means the bindings are already gone.
     */
    private MainActivity target;

    /**
     * These view references exist only so unbind can detach the listeners. viewLayoutStore is the
     * only one whose view has no activity field.
     */
    private View viewBtnBack;

    private View viewSwitchAspectRatio;

    private View viewBtnBeauty;

    private View viewSwitchCameraMode;

    private View viewBtnFilter;

    private View viewBtnCancelShot;

    private View viewBtnShowSticker;

    private View viewLayoutStore;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        View view;
        // App-specific views such as RecordButton2 and VerticalSeekBar are type-checked like
        // platform ones. If the layout places a different class at one of these IDs, the cast
        // fails here.
        target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.root_container, "field 'mRootContainer'", ViewGroup.class);
        target.mFilterListView = Utils.findRequiredViewAsType(source, R.id.filter_listview, "field 'mFilterListView'", RecyclerView.class);
        target.mBtnRecord = Utils.findRequiredViewAsType(source, R.id.btn_record, "field 'mBtnRecord'", RecordButton2.class);
        target.layoutCategory = Utils.findRequiredViewAsType(source, R.id.layout_category, "field 'layoutCategory'", RelativeLayout.class);
        target.mTopToolbar = Utils.findRequiredViewAsType(source, R.id.layout_toolbar, "field 'mTopToolbar'", ViewGroup.class);
        target.mBottomToolbar = Utils.findRequiredViewAsType(source, R.id.layout_bottom_toolbar, "field 'mBottomToolbar'", ViewGroup.class);
        target.mStickerStore = Utils.findRequiredViewAsType(source, R.id.img_sticker_store, "field 'mStickerStore'", RedDotImageButton.class);
        target.hlvStickerCategory = Utils.findRequiredViewAsType(source, R.id.hlv_sticker_category, "field 'hlvStickerCategory'", RecyclerView.class);
        target.vpCategory = Utils.findRequiredViewAsType(source, R.id.vp_category, "field 'vpCategory'", ViewPager.class);
        // When a view needs both a field and a listener, finding and casting are done separately.
        // That way the same View object is cast into the field and also saved for unbind.
        view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'exit'");
        target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", ImageButton.class);
        viewBtnBack = view;
        // The debounce drops a click that arrives before the listener re-enables on the main
        // thread, which keeps a double tap from calling exit twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.exit(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.switch_aspect_ratio, "field 'mBtnAspectRatio' and method 'switchAspectRatio'");
        target.mBtnAspectRatio = Utils.castView(view, R.id.switch_aspect_ratio, "field 'mBtnAspectRatio'", ImageButton.class);
        viewSwitchAspectRatio = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.switchAspectRatio(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_beauty, "field 'mBtnBeauty' and method 'switchBeautyFilter'");
        target.mBtnBeauty = Utils.castView(view, R.id.btn_beauty, "field 'mBtnBeauty'", ImageButton.class);
        viewBtnBeauty = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // castParam casts the clicked view to ImageButton and throws
                // IllegalStateException, naming doClick and switchBeautyFilter, if it is not one.
                // It is the same view cast into mBtnBeauty above, so the cast holds as long as the
                // layout keeps that type.
                target.switchBeautyFilter(Utils.castParam(v, "doClick", 0, "switchBeautyFilter", 0, ImageButton.class));
            }
        });
        // Field only: no listener is set on it, so unbind has nothing to detach for it.
        target.mBtnAd = Utils.findRequiredViewAsType(source, R.id.btn_ad, "field 'mBtnAd'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.switch_camera_mode, "field 'mBtnCameraSwitch' and method 'switchCamera'");
        target.mBtnCameraSwitch = Utils.castView(view, R.id.switch_camera_mode, "field 'mBtnCameraSwitch'", ImageButton.class);
        viewSwitchCameraMode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.switchCamera(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_filter, "field 'mBtnFilter' and method 'switchFilterClick'");
        target.mBtnFilter = Utils.castView(view, R.id.btn_filter, "field 'mBtnFilter'", ImageView.class);
        viewBtnFilter = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.switchFilterClick(v);
            }
        });
        // Field only, like mBtnAd. Any checked-state handling for this box is not set up here.
        target.shotModeCb = Utils.findRequiredViewAsType(source, R.id.cb_shot_mode, "field 'shotModeCb'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.btn_cancel_shot, "field 'cancelShotBtn' and method 'cancelShot'");
        target.cancelShotBtn = Utils.castView(view, R.id.btn_cancel_shot, "field 'cancelShotBtn'", LightImageButton.class);
        viewBtnCancelShot = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.cancelShot(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_show_sticker, "field 'showStickerBtn' and method 'showSticker'");
        target.showStickerBtn = Utils.castView(view, R.id.btn_show_sticker, "field 'showStickerBtn'", LightImageButton.class);
        viewBtnShowSticker = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // showSticker takes no argument, so the clicked view is dropped.
                target.showSticker();
            }
        });
        target.stickerTipsTxt = Utils.findRequiredViewAsType(source, R.id.txt_sticker_tips, "field 'stickerTipsTxt'", TextView.class);
        target.newTipsImg = Utils.findRequiredViewAsType(source, R.id.img_new, "field 'newTipsImg'", ImageView.class);
        target.filterNameTipsTxt = Utils.findRequiredViewAsType(source, R.id.txt_filter_name_tips, "field 'filterNameTipsTxt'", TextView.class);
        // Bound as a plain View without a cast, so the layout can change this container's class
        // without touching this binding.
        target.filterContainer = Utils.findRequiredView(source, R.id.filter_container, "field 'filterContainer'");
        target.imageMask = Utils.findRequiredViewAsType(source, R.id.mask_image, "field 'imageMask'", ImageView.class);
        target.mSbBrightness = Utils.findRequiredViewAsType(source, R.id.seekbar_beauty_brightness, "field 'mSbBrightness'", VerticalSeekBar.class);
        target.topButtonLayout = Utils.findRequiredViewAsType(source, R.id.top_button_layout, "field 'topButtonLayout'", LinearLayout.class);
        // Handler only, with no activity field. viewLayoutStore is the single reference kept, for
        // unbind.
        view = Utils.findRequiredView(source, R.id.layout_store, "method 'gotoStickerStore'");
        viewLayoutStore = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.gotoStickerStore(v);
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // The first call clears target, so any later call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled, including the ones that also got a
        // listener.
        target.mRootContainer = null;
        target.mFilterListView = null;
        target.mBtnRecord = null;
        target.layoutCategory = null;
        target.mTopToolbar = null;
        target.mBottomToolbar = null;
        target.mStickerStore = null;
        target.hlvStickerCategory = null;
        target.vpCategory = null;
        target.mBtnBack = null;
        target.mBtnAspectRatio = null;
        target.mBtnBeauty = null;
        target.mBtnAd = null;
        target.mBtnCameraSwitch = null;
        target.mBtnFilter = null;
        target.shotModeCb = null;
        target.cancelShotBtn = null;
        target.showStickerBtn = null;
        target.stickerTipsTxt = null;
        target.newTipsImg = null;
        target.filterNameTipsTxt = null;
        target.filterContainer = null;
        target.imageMask = null;
        target.mSbBrightness = null;
        target.topButtonLayout = null;

        // Detaching each listener stops these views from keeping the anonymous listeners, and the
        // activity they capture, reachable after unbind.
        viewBtnBack.setOnClickListener(null);
        viewBtnBack = null;
        viewSwitchAspectRatio.setOnClickListener(null);
        viewSwitchAspectRatio = null;
        viewBtnBeauty.setOnClickListener(null);
        viewBtnBeauty = null;
        viewSwitchCameraMode.setOnClickListener(null);
        viewSwitchCameraMode = null;
        viewBtnFilter.setOnClickListener(null);
        viewBtnFilter = null;
        viewBtnCancelShot.setOnClickListener(null);
        viewBtnCancelShot = null;
        viewBtnShowSticker.setOnClickListener(null);
        viewBtnShowSticker = null;
        viewLayoutStore.setOnClickListener(null);
        viewLayoutStore = null;
    }
}
