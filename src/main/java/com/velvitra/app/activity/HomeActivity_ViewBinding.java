/*
 * Connects HomeActivity to its inflated layout. Each required view is found by ID in source, cast,
 * and stored in a HomeActivity field. Clickable views get debounced click listeners that all
 * forward to target.onButtonClick, and btn_funnygif also forwards touches to onViewTouch. The
 * constructor throws IllegalStateException at the first ID missing from source, so the layout must
 * already be attached to source when it runs. unbind may be called once: it nulls the activity's
 * view fields and detaches every listener through the private view references kept here.
 */
package com.velvitra.app.activity;

import android.annotation.SuppressLint;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.camera.snapfliter.R;

public class HomeActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which uses null here to detect a second call.
     */
    private HomeActivity target;

    /**
     * Each of these private view fields is kept only so unbind can remove the listeners set on it.
     * The album, camera and title views have no activity field, so these are their only
     * references.
     */
    private View viewAdView;

    private View viewBtnFunnyGif;

    private View viewBtnAdGift;

    private View viewBtnAlbum;

    private View viewBtnCamera;

    private View viewStickerListTitle;

    @SuppressLint("ClickableViewAccessibility")
    public HomeActivity_ViewBinding(HomeActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws IllegalStateException when the ID is absent from source, and
        // puts the description string in the message. castView throws the same way if the view is
        // not an ImageView.
        view = Utils.findRequiredView(source, R.id.ad_view, "field 'mAdView' and method 'onButtonClick'");
        target.mAdView = Utils.castView(view, R.id.ad_view, "field 'mAdView'", ImageView.class);
        viewAdView = view;
        // ButterKnife's DebouncingOnClickListener ignores further debounced clicks until it
        // re-enables itself on the main thread, so a quick double tap reaches onButtonClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButtonClick(v);
            }
        });
        // findRequiredViewAsType finds and casts in one step and has the same failure rules. Views
        // bound this way only fill a field and get no listener.
        target.stickerList = Utils.findRequiredViewAsType(source, R.id.list_sticker, "field 'stickerList'", RecyclerView.class);
        target.headScrollView = Utils.findRequiredViewAsType(source, R.id.nestScroll, "field 'headScrollView'", NestedScrollView.class);
        view = Utils.findRequiredView(source, R.id.btn_funnygif, "field 'btnFunnyGif', method 'onButtonClick', and method 'onViewTouch'");
        target.btnFunnyGif = Utils.castView(view, R.id.btn_funnygif, "field 'btnFunnyGif'", ImageView.class);
        viewBtnFunnyGif = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButtonClick(v);
            }
        });
        // Whatever onViewTouch returns goes back to Android. For any event where it returns true,
        // the view skips its own touch handling, which is where the click for the listener above
        // is detected.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onViewTouch(v, event);
            }
        });
        target.btnFunnyGifIcon = Utils.findRequiredViewAsType(source, R.id.iv_ad_icon, "field 'btnFunnyGifIcon'", ImageView.class);
        target.adTitleHomeMid = Utils.findRequiredViewAsType(source, R.id.ad_title_home_mid, "field 'adTitleHomeMid'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_adgift, "field 'adGift' and method 'onButtonClick'");
        target.adGift = Utils.castView(view, R.id.btn_adgift, "field 'adGift'", ImageView.class);
        viewBtnAdGift = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButtonClick(v);
            }
        });
        target.adHomeStore = Utils.findRequiredViewAsType(source, R.id.ad_home_store, "field 'adHomeStore'", RelativeLayout.class);
        target.adHomeStoreImg = Utils.findRequiredViewAsType(source, R.id.ad_home_store_img, "field 'adHomeStoreImg'", ImageView.class);
        target.adChoicesContainerStore = Utils.findRequiredViewAsType(source, R.id.ad_choices_container, "field 'adChoicesContainerStore'", LinearLayout.class);
        target.adHomeStoreTitle = Utils.findRequiredViewAsType(source, R.id.ad_home_store_title, "field 'adHomeStoreTitle'", TextView.class);
        target.adHomeStoreDes = Utils.findRequiredViewAsType(source, R.id.ad_home_store_des, "field 'adHomeStoreDes'", TextView.class);
        target.mAdMask = Utils.findRequiredViewAsType(source, R.id.ad_view_mask, "field 'mAdMask'", ImageView.class);
        // Bound as a plain View without a cast, so any layout type at this ID fits.
        target.mBottomToolbar = Utils.findRequiredView(source, R.id.layout_bottom_toolbar, "field 'mBottomToolbar'");
        // One handler serves every clickable view on this screen, so onButtonClick can tell them
        // apart only by the view it receives.
        view = Utils.findRequiredView(source, R.id.btn_album, "method 'onButtonClick'");
        viewBtnAlbum = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButtonClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_camera, "method 'onButtonClick'");
        viewBtnCamera = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButtonClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.sticker_list_title, "method 'onButtonClick'");
        viewStickerListTitle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onButtonClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        HomeActivity target = this.target;
        // target is cleared before anything else, so any second unbind throws here instead of
        // repeating the work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to the layout's views.
        target.mAdView = null;
        target.stickerList = null;
        target.headScrollView = null;
        target.btnFunnyGif = null;
        target.btnFunnyGifIcon = null;
        target.adTitleHomeMid = null;
        target.adGift = null;
        target.adHomeStore = null;
        target.adHomeStoreImg = null;
        target.adChoicesContainerStore = null;
        target.adHomeStoreTitle = null;
        target.adHomeStoreDes = null;
        target.mAdMask = null;
        target.mBottomToolbar = null;

        // Removing the listeners stops these views from keeping the anonymous listeners, and the
        // activity they capture, reachable. btnFunnyGif needs its touch listener cleared as well
        // as its click listener.
        viewAdView.setOnClickListener(null);
        viewAdView = null;
        viewBtnFunnyGif.setOnClickListener(null);
        viewBtnFunnyGif.setOnTouchListener(null);
        viewBtnFunnyGif = null;
        viewBtnAdGift.setOnClickListener(null);
        viewBtnAdGift = null;
        viewBtnAlbum.setOnClickListener(null);
        viewBtnAlbum = null;
        viewBtnCamera.setOnClickListener(null);
        viewBtnCamera = null;
        viewStickerListTitle.setOnClickListener(null);
        viewStickerListTitle = null;
    }
}
