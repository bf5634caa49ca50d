/*
 * Shows a full-screen dialog that presents one native ad, with a layout chosen by layoutType and a
 * compact or tall ad area. Views are inflated and bound in onCreate, which Android runs during the
 * first super.show(). show() then fills the views from the ad, registers its clickable views, and
 * plays the entrance animation; for layout 1 it also swaps in a fallback panel when the ad is not
 * loaded. Because ad binding happens at show time, setInstallOnly must be called before show to
 * change which views take clicks.
 */
package com.velvitra.watermark;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.RequestOptions;
import com.camera.snapfliter.R;
import com.duapps.ad.DuAdMediaView;
import com.duapps.ad.b_2;
import com.velvitra.ad.core.AdItem;
import com.velvitra.utils.DisplayUtils;
import com.velvitra.sticker.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WatermarkTaskDialog extends Dialog {
    @BindView(R.id.btn_install)
    Button installBtn;
    @BindView(R.id.btn_cancel)
    Button cancelBtn;
    @BindView(R.id.img_ad)
    ImageView adImg;
    @BindView(R.id.content_rl)
    ViewGroup contentRl;
    @BindView(R.id.txt_title)
    TextView titleView;
    @BindView(R.id.img_app_icon)
    ImageView iconImg;
    @BindView(R.id.txt_app_name)
    TextView appNameTv;
    @BindView(R.id.txt_app_desc)
    TextView appDescTv;
    @BindView(R.id.content_panel)
    View contentView;
    @BindView(R.id.ad_choices_container)
    LinearLayout adChoicesContainer;
    @BindView(R.id.native_ad_media)
    DuAdMediaView mMediaView;
    /**
     * Placeholder and error image for the ad picture. It is created at the end of onCreate, so it
     * exists before bindNativeAd runs from show.
     */
    private RequestOptions requestOptions;

    private boolean compactLayout = true;
    private AdItem nativeAd = null;
    /**
     * Selects the inflated layout: 0 and 1 share one, while 2 and 3 each have their own. Only
     * layout 1 toggles the fallback panel, and only layout 3 animates.
     */
    private int layoutType = -1;
    /**
     * When true, only the install button is registered with the ad; set through setInstallOnly.
     */
    private boolean installOnly = false;
    /**
     * Kept for building the ad choices badge in bindNativeAd.
     */
    private Context context;

    /**
     * Create a dialog
     *
     * @param layoutType layout template of the dialog
     * @param compact  whether to show the title and use the smaller ad height
     * @param nativeAd ad to be displayed
     */
    public WatermarkTaskDialog(Context context, int layoutType, boolean compact, AdItem nativeAd) {
        super(context);
        this.layoutType = layoutType;
        this.nativeAd = nativeAd;
        this.context = context;
        compactLayout = compact;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View dialogView = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Values outside 0 to 3 leave dialogView null.
        switch (layoutType) {
            case 0:
            case 1:
                dialogView = View.inflate(getContext(), R.layout.layout_ad_dialog, null);
                break;
            case 2:
                dialogView = View.inflate(getContext(), R.layout.layout_ad_snow, null);
                break;
            case 3:
                dialogView = View.inflate(getContext(), R.layout.layout_ad_polaroid, null);
                break;
        }
        if (dialogView == null) {
            dismiss();
        }
        setContentView(dialogView);
        ButterKnife.bind(this);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);// 设置dialog 背景为透明
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        setCancelable(true);

        ViewGroup.LayoutParams adLayoutParams = adImg.getLayoutParams();
        ViewGroup.LayoutParams mediaLayoutParams = mMediaView.getLayoutParams();
        // Compact mode shows the title and uses an 82dp ad area instead of 135dp. In both modes
        // the picture and the media view get the same height, so switching between them in
        // bindNativeAd does not change the dialog's size.
        if (compactLayout) {
            titleView.setVisibility(View.VISIBLE);
            adLayoutParams.height = DisplayUtils.dpToPx(82);
            adImg.setLayoutParams(adLayoutParams);
            mediaLayoutParams.height = DisplayUtils.dpToPx(82);
            mMediaView.setLayoutParams(mediaLayoutParams);
        } else {
            titleView.setVisibility(View.GONE);
            adLayoutParams.height = DisplayUtils.dpToPx(135);
            adImg.setLayoutParams(adLayoutParams);
            mediaLayoutParams.height = DisplayUtils.dpToPx(135);
            mMediaView.setLayoutParams(mediaLayoutParams);
        }
        // Only cancel is wired here; install clicks reach the ad through
        // registerViewForInteraction.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.default_ad_bg)
                .error(R.drawable.default_ad_bg);
    }

    /**
     * Runs on every show after the ad is bound, so the slide starts with filled content; other
     * layouts get no animation.
     */
    private void playEntranceAnimation() {
        switch (layoutType) {
            // polaroid layout slides its content down
            case 3:
                Animation transDown =
                        AnimationUtils.loadAnimation(getContext(), R.anim.ad_polaroid_trans_down);
                contentRl.startAnimation(transDown);
                break;
        }
    }

    /**
     * A null ad leaves the views as inflated, and for layout 1 show then covers them with the
     * fallback panel.
     */
    private void bindNativeAd(AdItem ad) {
        if (ad != null) {
            nativeAd = ad;
            ImageLoader.with(getContext())
                    .load(ad.getIconUrl())
                    .into(iconImg);
            appDescTv.setText(ad.getDescription());
            appNameTv.setText(ad.getTitle());
            installBtn.setText(ad.getCallToAction());
            // Either only the button is registered, or the whole content panel is registered with
            // the button, picture and media view as its click targets.
            if (installOnly) {
                ad.registerViewForInteraction(installBtn);
            } else {
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(installBtn);
                clickableViews.add(adImg);
                clickableViews.add(mMediaView);
                ad.registerViewForInteraction(contentView, clickableViews);
            }

            // ad type 2 is shown in the media view with an ad choices badge
            if (ad.getChannel() == AdItem.CHANNEL_SDK) {
                adChoicesContainer.setVisibility(View.VISIBLE);
                b_2 adChoice =
                        new b_2(context, ad.getNativeAd(), true);
                // Clearing first keeps repeated shows from stacking badges in the container.
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adChoice);

                // The picture and media view are exclusive: this channel plays media, while every
                // other channel loads the image URL into adImg.
                adImg.setVisibility(View.GONE);
                mMediaView.setVisibility(View.VISIBLE);
                mMediaView.setAutoPlay(true);
                mMediaView.setNativeAd(ad.getNativeAd());
            } else {
                adChoicesContainer.setVisibility(View.GONE);
                adImg.setVisibility(View.VISIBLE);
                mMediaView.setVisibility(View.GONE);

                ImageLoader.with(getContext())
                        .load(ad.getImageUrl())
                        .apply(requestOptions)
                        .into(adImg);
            }
        }
    }

    public void setInstallOnly() {
        installOnly = true;
    }

    @Override
    public void show() {
        super.show();
        bindNativeAd(nativeAd);
        playEntranceAnimation();
        // Runs after bindNativeAd, so these visibilities override whatever binding set. A null or
        // unloaded ad hides the button and content and shows the ad_default panel; a loaded ad
        // does the reverse. Other layouts skip this.
        if (layoutType == 1) {
            if (!(nativeAd != null && nativeAd.isLoaded())) {
                contentView.findViewById(R.id.ad_default).setVisibility(View.VISIBLE);
                installBtn.setVisibility(View.GONE);
                contentRl.setVisibility(View.GONE);
            } else {
                contentView.findViewById(R.id.ad_default).setVisibility(View.GONE);
                installBtn.setVisibility(View.VISIBLE);
                contentRl.setVisibility(View.VISIBLE);
            }
        }
    }
}
