/*
 * Shows a full-width ad screen built from two sources. First, a bundled bitmap chosen by the
 * "img_id" extra is sized to the screen width. Then, when the "ad_sid" extra names an ad that
 * AdManager returns, the default view is hidden and that ad's remote image is loaded into the same
 * image view. The back button closes the screen.
 */
package com.velvitra.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.camera.snapfliter.R;
import com.velvitra.ad.core.AdItem;
import com.velvitra.ad.core.AdManager;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.BitmapUtils;
import com.velvitra.utils.DisplayUtils;
import com.velvitra.view.AspectImageView;

public class AdActivity extends BaseActivity {

    @BindView(R.id.ad_container)
    LinearLayout mAdView;
    @BindView(R.id.ad_defalut)
    View mAdDefault;
    @BindView(R.id.img_ad)
    AspectImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        ButterKnife.bind(this);
        loadAd();
    }

    private void loadAd() {
        // The "img_id" extra defaults to 0. An "ad_sid" of -1, also the default when the extra is
        // absent, means no remote ad is requested.
        int imgId = getIntent().getIntExtra("img_id", 0);
        int adSid = getIntent().getIntExtra("ad_sid", -1);
        Bitmap bitmap = BitmapUtils.loadBitmap("ad/" + imgId + ".jpg");
        if (bitmap != null) {
            mImage.setImageBitmap(bitmap);
            // The height keeps the bitmap's aspect ratio at screen width; for example a 1080 px
            // screen and a 540x300 bitmap give a scale of 2.0 and a height of 600.
            mImage.setAspectSize(DisplayUtils.getScreenWidth(),
                    (int) (bitmap.getHeight() * (1.0F * DisplayUtils.getScreenWidth() / bitmap.getWidth())));
        }
        AdItem adItem = null;
        if (adSid != -1) {
            adItem = AdManager.getInstance().getAd(adSid);
        }
        // With no "ad_sid" extra, or no ad for that id, the default view is shown instead of
        // the remote image.
        if (adSid == -1 || adItem == null) {
            mAdDefault.setVisibility(View.VISIBLE);
        } else {
            mAdDefault.setVisibility(View.GONE);
            // The remote image goes into the view that already holds the local bitmap, replacing
            // it once loaded.
            ImageLoader.with(this)
                    .load(adItem.getImageUrl())
                    .into(mImage);
        }
    }

    /**
     * With no ids listed here, the generated binding attaches this handler only to btn_back.
     */
    @OnClick
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
        // Runs for every click that reaches this handler, after finish() on the back button.
        AppUtils.startTransition(this);
    }
}
