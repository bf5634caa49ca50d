/*
 * Builds and runs the home screen: a sticker list, camera and album entries, and four ad slots
 * whose load, fail and click callbacks all come back to this activity and are told apart by
 * comparing the AdItem reference. onCreate may hand off straight to MainActivity, then binds
 * views, creates the ads and decodes the banner image on a worker thread before posting it to the
 * UI. The top-ad panel is inflated from a ViewStub on the first banner tap, so its view fields
 * stay null until then. onResume loads ads and toolbar backgrounds, and onPause clears those
 * backgrounds again two seconds after leaving unless a resume cancels it first. Sticker
 * impressions are reported once per visible position until onStop empties the reported set.
 */
package com.velvitra.app.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestOptions;
import com.appsflyer.AppsFlyerLib;
import com.camera.snapfliter.R;
import com.velvitra.ad.core.AdError;
import com.velvitra.ad.core.AdEventListener;
import com.velvitra.ad.core.AdItem;
import com.velvitra.ad.core.AdManager;
import com.velvitra.app.AppDirs;
import com.velvitra.app.VelviTraApp;
import com.velvitra.app.activity.feedback.FeedbackManager;
import com.velvitra.app.sticker.AdBannerAdapter;
import com.velvitra.app.sticker.StickerStoreAdapter;
import com.velvitra.network.NetworkChecker;
import com.velvitra.network.entity.ApkEntity;
import com.velvitra.analytics.ChannelReporter;
import com.velvitra.analytics.EventTracker;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.BackgroundExecutor;
import com.velvitra.utils.BitmapUtils;
import com.velvitra.utils.DisplayUtils;
import com.velvitra.utils.FileUtils;
import com.velvitra.utils.JsonUtils;
import com.velvitra.utils.PreferenceUtils;
import com.velvitra.view.AutoScrollViewPager;
import com.velvitra.view.RoundAngleImageView;
import com.velvitra.watermark.WatermarkTaskDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the single AdEventListener for all four ad slots, so each callback checks which field
 * the incoming AdItem is.
 */
public class HomeActivity extends BaseActivity implements AdEventListener {
    @BindView(R.id.btn_adgift)
    ImageView adGift;
    @BindView(R.id.ad_choices_container_store)
    LinearLayout adChoicesContainerStore;
    @BindView(R.id.ad_home_store)
    RelativeLayout adHomeStore;
    @BindView(R.id.ad_home_store_title)
    TextView adHomeStoreTitle;
    @BindView(R.id.ad_home_store_img)
    ImageView adHomeStoreImg;
    @BindView(R.id.ad_home_store_des)
    TextView adHomeStoreDes;
    /**
     * These views sit inside the ad panel ViewStub, so ButterKnife cannot bind them;
     * inflateAdPanel assigns them, and they stay null until the banner is first tapped.
     */
    RoundAngleImageView adImage;
    ImageView adIcon;
    TextView adTitle;
    TextView adDesc;
    Button btnInstall;
    @BindView(R.id.ad_title_home_mid)
    TextView adTitleHomeMid;
    View adContainer;
    View adDefault;
    View loadingView;
    View btnBack;
    View adPanel;
    @BindView(R.id.btn_funnygif)
    ImageView btnFunnyGif;
    @BindView(R.id.btn_funnygif_icon)
    ImageView btnFunnyGifIcon;
    @BindView(R.id.sticker_list)RecyclerView stickerList;
    @BindView(R.id.head_scroll_view)
    NestedScrollView headScrollView;
    @BindView(R.id.ad_view)
    ImageView mAdView;
    @BindView(R.id.mask)
    ImageView mAdMask;
    @BindView(R.id.layout_bottom_toolbar)View mBottomToolbar;
    /**
     * Also assigned only by inflateAdPanel; onDestroy null-checks it because the panel may never
     * have been opened.
     */
    AutoScrollViewPager adImagePager;
    LinearLayout adChoicesContainer;

    private StickerStoreAdapter stickerAdapter;
    /**
     * Filled once in initStickers and handed to the adapter again on every resume;
     * reportVisibleStickers indexes it by child position.
     */
    private List<ApkEntity> stickers;
    private AdItem giftAd;
    private AdItem topAd;
    private AdItem funnyGifAd;
    private AdItem storeAd;
    /**
     * Child indices already reported as impressions; a position is reported at most once until
     * onStop clears the set.
     */
    private Set<Integer> reportedStickerPositions;
    /**
     * Created on the first gift tap and reused afterwards, so it stays bound to giftAd.
     */
    private WatermarkTaskDialog watermarkTaskDialog;
    private AnimationDrawable giftAnimation;
    private RequestOptions adImageOptions;
    private RequestOptions imageOptions;
    private AdBannerAdapter adAdapter;
    /**
     * Constructed with the activity on the main thread, so runnables posted here from
     * BackgroundExecutor run on the UI thread where views may be touched.
     */
    private Handler mainHandler = new Handler();
    /**
     * Kept apart from mainHandler because loadToolbarBackgrounds calls
     * removeCallbacksAndMessages(null) on it; that cancels only the delayed background clearing
     * from onPause and leaves the bitmap posts alone.
     */
    private Handler handler;
    /**
     * While true, the next onResume skips its ad reload round and sets it to false; it is read
     * from preferences in onCreate.
     */
    private boolean firstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is disabled the home screen is skipped: MainActivity opens and this
        // activity finishes before any field is set. Finishing inside onCreate leads straight to
        // onDestroy, whose null checks all pass because nothing was built.
        if (!VelviTraApp.isEnabled()) {
            openMainActivity(false);
            finish();
            return;
        }
        reportedStickerPositions = new HashSet<>(3);
        // The preference is flipped to false before MainActivity opens, so only the first launch
        // lands on the camera. The home screen is still built behind it, and the field stays true
        // so the first onResume skips loading ads.
        firstLaunch = PreferenceUtils.getBoolean("pref_first_launch", true);
        if (firstLaunch) {
            PreferenceUtils.putBoolean("pref_first_launch", false);
            openMainActivity(true);
            EventTracker.logPageEvent("View_Camera", "IS_FIRST_LAUNCH");
            EventTracker.logEvent("Operation", "View_Camera", "IS_FIRST_LAUNCH");
        }
        setContentView(R.layout.activity_home);
        // Must follow setContentView; initAds and initStickers below use the bound views (adGift,
        // stickerList, headScrollView).
        ButterKnife.bind(this);

        initAds();
        // Placeholder and error use the same drawable, so a failed image looks the same as one
        // still loading. In this class ad loads start only from onResume, clicks and the panel's
        // back button, so these options are set before onAdLoaded uses them.
        adImageOptions = new RequestOptions();
        adImageOptions.placeholder(R.drawable.default_ad_bg).error(R.drawable.default_ad_bg);
        imageOptions = new RequestOptions();
        imageOptions.placeholder(R.drawable.default_img).error(R.drawable.default_img);
        initAppsFlyer();

        EventTracker.logEvent("Operation", "View_Homepage");
        // The page event label is the string "true" or "false" from the notify extra, and "false"
        // when the extra is absent.
        EventTracker.logPageEvent("View_Homepage", String.valueOf(getIntent().getBooleanExtra("param.from.notify", false)));
        //clear previous garbage
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Empties the video directory on every creation of this activity, off the main
                // thread.
                FileUtils.deleteDirectoryContents(AppDirs.getVideoDir());
            }
        });
        handler = new Handler();
        // With no extras the action is -1 and the data string is null.
        handleLaunchAction(getIntent().getIntExtra("param.action", -1), getIntent().getStringExtra("param.action.data"));
    }

    /**
     * Loads the banner image and sticker list, then fetches the four ad slots by numeric id. No ad
     * is loaded here; loading starts in onResume or on a click.
     */
    private void initAds() {
        loadAdBackground();
        initStickers();
        topAd = AdManager.getInstance().getAd(137966);
        topAd.setAdListener(this);

        funnyGifAd = AdManager.getInstance().getAd(137967);
        funnyGifAd.setAdListener(this);

        giftAd = AdManager.getInstance().getAd(138549);
        giftAd.setAdListener(this);

        storeAd = AdManager.getInstance().getAd(139192);
        storeAd.setAdListener(this);

        // This runs after ButterKnife.bind, so it replaces the @OnClick listener bound to the same
        // view; toolbar taps are consumed here and never reach onButtonClick.
        findViewById(R.id.layout_bottom_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing, just for intercept
            }
        });
        adGift.setImageResource(R.drawable.ad_home_gift_anim);
        // The cast holds only because the drawable set just above is an animation list; onAdLoaded
        // starts it when the gift ad arrives and onDestroy stops it.
        giftAnimation = (AnimationDrawable) adGift.getDrawable();
    }

    private void loadAdBackground() {
        // Shuffling first makes firstId() pick a new asset per creation; for example an id of 3
        // decodes "ad/3.jpg", rounded with a 2dp corner radius.
        AdBannerAdapter.shuffleIds();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtils.createRoundedBitmap(BitmapUtils.decodeAsset("ad/" + AdBannerAdapter.firstId() + ".jpg"), DisplayUtils.dpToPx(2), 1);
                final Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_img_mask);
                final BitmapDrawable maskDrawable = new BitmapDrawable(maskBitmap);
                // The mask bitmap is tiled in both directions so it covers the banner at any size
                // instead of stretching.
                maskDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdView.setImageBitmap(bitmap);
                        mAdMask.setBackgroundDrawable(maskDrawable);
                    }
                });
            }
        });
    }

    /**
     * Called when the ad panel closes: it advances the banner ids through the adapter if the panel
     * was ever built, or shuffles them directly, then redecodes only the banner bitmap. The tiled
     * mask from loadAdBackground stays in place.
     */
    private void resetAdBackground() {
        if (adAdapter != null) {
            adAdapter.refresh();
        } else {
            AdBannerAdapter.shuffleIds();
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtils.createRoundedBitmap(BitmapUtils.decodeAsset("ad/" + AdBannerAdapter.firstId() + ".jpg"), DisplayUtils.dpToPx(2), 1);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Prefers the sticker JSON cached in preferences and falls back to the bundled top.json when
     * NetworkChecker rejects it. An empty string or a null parse result leaves the list empty
     * rather than failing.
     */
    private void initStickers() {
        stickers = new ArrayList<>(3);
        String stickerJson = PreferenceUtils.getString("key_sticker_home_top", "");
        if (!NetworkChecker.getInstance().isValid(stickerJson)) {
            stickerJson = FileUtils.readAssetText(this.getApplicationContext(), "top.json");
        }
        if (!TextUtils.isEmpty(stickerJson)) {
            List<ApkEntity> outEntities = (List<ApkEntity>) JsonUtils.fromJson(stickerJson, new com.google.gson.reflect.TypeToken<List<ApkEntity>>() {
            }.getType());
            if (outEntities != null) {
                stickers.addAll(outEntities);
            }
        }
        stickerList.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        // With nested scrolling off, the list moves as part of headScrollView instead of scrolling
        // on its own.
        stickerList.setNestedScrollingEnabled(false);
        stickerAdapter = new StickerStoreAdapter(this);
        stickerAdapter.setItems(stickers);
        stickerAdapter.notifyDataSetChanged();
        stickerList.setAdapter(stickerAdapter);
        // Every touch on the scroll view triggers an impression check; returning false lets the
        // scroll view still handle the gesture.
        headScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                reportVisibleStickers();
                return false;
            }
        });
    }

    /**
     * Converts each child's bounds into headScrollView's viewport as child edge plus list top
     * minus scrollY, and counts it visible when it lies within a 50dp margin of that viewport.
     * Example: listTop 600, scrollY 400, child 0..200, viewport height 1000 and a 150px margin
     * give edges 200 and 400, which fit inside -150..1150, so the child is reported.
     */
    private void reportVisibleStickers() {
        int childCount = stickerList.getChildCount();
        int listTop = stickerList.getTop();
        int scrollY = headScrollView.getScrollY();
        int scrollHeight = headScrollView.getBottom() - headScrollView.getTop();
        int offset = DisplayUtils.dpToPx(50);
        // The loop stops early once every laid-out child has been reported, so later touches cost
        // almost nothing.
        for (int i = 0; i < childCount && reportedStickerPositions.size() < childCount; i++) {
            if (!reportedStickerPositions.contains(i)) {
                View child = stickerList.getChildAt(i);
                if (child.getTop() + listTop - scrollY >= -offset && child.getBottom() + listTop - scrollY <= scrollHeight + offset) {
                    reportedStickerPositions.add(i);
                    ChannelReporter.reportImpression("homepage", stickers.get(i).getPkg());
                }
            }
        }
    }

    private void openMainActivity(boolean fromFirstLaunch) {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity receives true only from the first-launch path in onCreate.
        intent.putExtra("first.launch", fromFirstLaunch);
        startActivity(intent);
        AppUtils.startTransition(this);
    }

    void updateFunnyGifIconAlpha(MotionEvent event) {
        // The icon dims to half alpha on press and returns to full alpha on release or cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
            btnFunnyGifIcon.setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            btnFunnyGifIcon.setAlpha(1f);
        }
    }

    /**
     * Bound to six views, so pressing any of them, not only the funny-gif button, dims the
     * funny-gif icon; returning false lets the click handlers still fire.
     */
    @OnTouch({R.id.layout_bottom_toolbar, R.id.btn_camera, R.id.btn_album, R.id.ad_view,
            R.id.btn_adgift, R.id.btn_funnygif})
    public boolean onViewTouch(View v, MotionEvent event) {
        updateFunnyGifIconAlpha(event);
        return false;
    }

    @OnClick({R.id.layout_bottom_toolbar, R.id.btn_camera, R.id.btn_album, R.id.ad_view,
            R.id.btn_adgift, R.id.btn_funnygif, R.id.sticker_list_title})
    public void onButtonClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_camera:
                openMainActivity(false);
                EventTracker.logPageEvent("View_Camera", "NOT_FIRST_LAUNCH");
                EventTracker.logEvent("Operation", "View_Camera", "NOT_FIRST_LAUNCH");
                // Replaces the default transition with a slide-up for the camera launch.
                overridePendingTransition(R.anim.slide_from_bottom_to_top, R.anim.slide_from_bottom_to_top_2);
                break;
            case R.id.btn_album:
                Intent intent = new Intent(getApplicationContext(), AlbumActivity.class);
                startActivity(intent);
                AppUtils.startTransition(HomeActivity.this);
                EventTracker.logEvent("Operation", "Action_Homepage_Albums");
                break;
            case R.id.ad_view:
                EventTracker.logEvent("Operation", "Action_Ad_HomeTop_EntryClick");
                EventTracker.reportStat(753011);
                // The panel is inflated on the first banner tap; each tap then shows the loading
                // state, hiding both the default view and the ad container until onAdLoaded or
                // onAdFailed changes them.
                if (adPanel == null) {
                    inflateAdPanel();
                }
                adPanel.setVisibility(View.VISIBLE);
                adDefault.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                // The animator set is built once and stored in the view's tag, so later taps reuse
                // the running set and onDestroy can find and cancel it.
                if (loadingView.getTag() == null) {
                    // Seventeen keyframes give sixteen steps of 500ms across the 8000ms set. Scale
                    // pulses between 1.0 and 1.5 on each step, while rotation alternates a
                    // 45-degree turn with a hold of the same length, reaching 360 by the end. The
                    // linear interpolator keeps the steps evenly timed.
                    ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(loadingView, "scaleX", 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f);
                    ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(loadingView, "scaleY", 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.5f, 1.0f);
                    scaleXAnim.setRepeatCount(ValueAnimator.INFINITE);
                    scaleYAnim.setRepeatCount(ValueAnimator.INFINITE);
                    ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(loadingView, "rotation", 0, 0, 45, 45, 90, 90, 135, 135, 180, 180, 225, 225, 270, 270, 315, 315, 360);
                    rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(scaleXAnim, scaleYAnim, rotateAnim);
                    set.setDuration(8000);
                    set.setInterpolator(new LinearInterpolator());
                    set.start();
                    loadingView.setTag(set);
                }
                playAdEntryAnimation();
                // The top ad loads only after the panel and its loading state are visible, so
                // onAdLoaded and onAdFailed find the panel views assigned.
                topAd.load();
                adImagePager.startAutoScroll(1000);
                break;
            case R.id.btn_adgift:
                EventTracker.logEvent("Operation", "Action_Ad_HomeIntersti_EntryClick");
                EventTracker.reportStat(753002);
                if (watermarkTaskDialog == null) {
                    // Mode 3 with giftAd; the ad is loaded after the dialog is shown, and repeat
                    // taps show the same dialog instance.
                    watermarkTaskDialog = new WatermarkTaskDialog(HomeActivity.this, 3, false, giftAd);
                }
                watermarkTaskDialog.show();
                EventTracker.reportStat(753003, giftAd.getChannel());
                giftAd.load();
                break;
            case R.id.btn_funnygif:
                // A loaded ad opens a new dialog in mode 2 on every tap; otherwise the tap opens
                // the package named below instead.
                if (funnyGifAd != null && funnyGifAd.isLoaded()) {
                    new WatermarkTaskDialog(this, 2, false, funnyGifAd).show();
                    EventTracker.logEvent("Operation", "Action_Ad_HomeMidIntersti_EntryClick");
                    EventTracker.reportStat(753022);
                    EventTracker.reportStat(753023, funnyGifAd.getChannel());
                } else {
                    AppUtils.openApp("com.funny.gifmaker");
                    AppUtils.startTransition(HomeActivity.this);
                    EventTracker.logEvent("Operation", "Action_Homepage_Internal_Diversion");
                }
                break;
            case R.id.sticker_list_title:
                startActivity(new Intent(this, StickerStoreActivity.class));
                EventTracker.logEvent("Operation", "Action_View_Store_From_Home");
                AppUtils.startTransition(this);
                break;
            default:
                break;
        }
    }

    private void playAdEntryAnimation() {
        // Both views travel half a screen into place over 400ms while fading in. For a 1920px
        // screen the container starts at 960 below and the pager at -960 above; integer division
        // drops an odd pixel.
        int height = DisplayUtils.getScreenHeight();
        ObjectAnimator animContainerTrans = ObjectAnimator.ofFloat(adContainer, "translationY", height / 2, 0);
        ObjectAnimator animPagerTrans = ObjectAnimator.ofFloat(adImagePager, "translationY", -height / 2, 0);
        ObjectAnimator animContainerAlpha = ObjectAnimator.ofFloat(adContainer, "alpha", 0, 1);
        ObjectAnimator animPagerAlpha = ObjectAnimator.ofFloat(adImagePager, "alpha", 0, 1);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400)
                .playTogether(animPagerTrans, animContainerTrans, animContainerAlpha, animPagerAlpha);
        animSet.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Two seconds after the pause, the six backgrounds set by loadToolbarBackgrounds are
        // cleared. A resume within that time cancels the clearing through
        // handler.removeCallbacksAndMessages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomToolbar.setBackground(null);
                findViewById(R.id.btn_camera).setBackground(null);
                adTitleHomeMid.setBackground(null);
                findViewById(R.id.img_title).setBackground(null);
                findViewById(R.id.btn_album).setBackground(null);
                findViewById(R.id.img_install).setBackground(null);
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.reportStat(752001);
        // Called first so that its cancel of the pending clearing happens before the new
        // backgrounds are set.
        loadToolbarBackgrounds();
        getWindow().setBackgroundDrawable(null);
        // onStop emptied the reported set, so stickers visible on return are reported again.
        reportVisibleStickers();
        stickerAdapter.setItems(stickers);
        stickerAdapter.notifyDataSetChanged();
        // If the app was already launched before, ads load on every resume including the first.
        // After the very first launch, that first resume is skipped and ads load from the next
        // resume on.
        if (!firstLaunch) {
            topAd.refresh();
            funnyGifAd.load();
            giftAd.load();
            storeAd.load();
        } else {
            firstLaunch = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing here lets each return to the screen count as a fresh set of impressions.
        reportedStickerPositions.clear();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open ad panel and restores the pager and banner as the panel's own back
        // button does, but without refreshing topAd.
        if (adPanel != null && adPanel.getVisibility() == View.VISIBLE) {
            adPanel.setVisibility(View.GONE);
            adImagePager.stopAutoScroll();
            adImagePager.setCurrentItem(0);
            resetAdBackground();
        } else {
            // Moves the task to the background instead of finishing, so this activity and its
            // loaded ads survive a back press.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (topAd != null) {
            topAd.destroy();
        }
        if (funnyGifAd != null) {
            funnyGifAd.destroy();
        }
        if (giftAd != null) {
            giftAd.destroy();
        }
        if (storeAd != null) {
            storeAd.destroy();
        }
        // The loading animator set exists only if the banner was tapped; the tag check finds it
        // without extra state.
        if (loadingView != null && loadingView.getTag() instanceof AnimatorSet) {
            AnimatorSet set = (AnimatorSet) loadingView.getTag();
            if (set.isRunning()) {
                set.cancel();
            }
        }
        if (adImagePager != null) {
            adImagePager.stopAutoScroll();
        }
        if (watermarkTaskDialog != null) {
            watermarkTaskDialog.dismiss();
        }
        if(giftAnimation != null && giftAnimation.isRunning()){
            giftAnimation.stop();
        }
        giftAnimation = null;

    }

    @Override
    public void onAdFailed(AdItem ad, AdError e) {
        // A failed top ad swaps the loading view for the default content inside the panel.
        if (ad == topAd) {
            adContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            adDefault.setVisibility(View.VISIBLE);
        } else if (ad == funnyGifAd) {
            // The ad is reset and the button falls back to its static image; the new listener
            // still routes taps into the btn_funnygif case of onButtonClick.
            ad.reset();
            adTitleHomeMid.setVisibility(View.GONE);
            btnFunnyGif.setImageResource(R.drawable.home_funnygif);
            btnFunnyGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(v);
                }
            });
        } else if (ad == giftAd) {
            adGift.setVisibility(View.GONE);
        } else if (ad == storeAd) {
            adHomeStore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdLoaded(AdItem ad) {
        if (ad == funnyGifAd) {
            EventTracker.logEvent("Operation", "Action_Ad_HomeMidIntersti_EntryShow");
            EventTracker.reportStat(753021);
            // Both Glide callbacks return false, so Glide still puts the loaded icon or the error
            // drawable into btnFunnyGifIcon; the callbacks only choose the button image around it.
            ImageLoader.with(this).load(ad.getIconUrl()).apply(imageOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    btnFunnyGif.setVisibility(View.VISIBLE);
                    btnFunnyGif.setImageResource(R.drawable.home_funnygif);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    btnFunnyGif.setVisibility(View.VISIBLE);
                    btnFunnyGif.setImageResource(R.drawable.home_funnygif_show);
                    return false;
                }
            }).into(btnFunnyGifIcon);
            adTitleHomeMid.setText(ad.getTitle());
            adTitleHomeMid.setVisibility(View.VISIBLE);
        } else if (ad == topAd) {
            // For the SDK channel the choices container is cleared before adding a new b_2 view,
            // so repeated loads keep a single child; other channels hide the container.
            if (ad.getChannel() == AdItem.CHANNEL_SDK) {
                adChoicesContainer.setVisibility(View.VISIBLE);
                com.duapps.ad.b_2 adChoicesView = new com.duapps.ad.b_2(getApplicationContext(), ad.getNativeAd(), true);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adChoicesView);
            } else {
                adChoicesContainer.setVisibility(View.GONE);
            }
            adContainer.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            ImageLoader.with(getApplicationContext()).load(ad.getImageUrl()).apply(adImageOptions).into(adImage);
            ImageLoader.with(getApplicationContext()).load(ad.getIconUrl()).apply(imageOptions).into(adIcon);
            adTitle.setText(ad.getTitle());
            adDesc.setText(ad.getDescription());
            btnInstall.setText(ad.getCallToAction());
            // Registering the container after its content is filled makes the whole card the ad's
            // click target.
            ad.registerViewForInteraction(adContainer);
            EventTracker.logEvent("Operation", "Action_Ad_HomeTop_Show");
            EventTracker.reportStat(753012, topAd.getChannel());
            // Posting defers the check until after layout, when both heights are measured. If they
            // overflow the screen, for example 1100 plus 900 against 1920, the pager is re-laid
            // below the container at full size.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (adContainer.getHeight() + adImagePager.getHeight() > VelviTraApp.getAppContext().getResources().getDisplayMetrics().heightPixels) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.BELOW, R.id.ad_container);
                        adImagePager.setLayoutParams(params);
                    }
                }
            });
        } else if (ad == giftAd) {
            adGift.setVisibility(View.VISIBLE);
            // giftAnimation is non-null here because initAds sets it and only onDestroy clears it.
            giftAnimation.start();
            EventTracker.reportStat(753001);
            EventTracker.logEvent("Operation", "Action_Ad_HomeIntersti_EntryShow");
        } else if (ad == storeAd) {
            // Same choices-container handling as the top ad, applied to the store card, which
            // becomes visible only once it is filled.
            if (ad.getChannel() == AdItem.CHANNEL_SDK) {
                adChoicesContainerStore.setVisibility(View.VISIBLE);
                com.duapps.ad.b_2 adChoicesView = new com.duapps.ad.b_2(getApplicationContext(), ad.getNativeAd(), true);
                adChoicesContainerStore.removeAllViews();
                adChoicesContainerStore.addView(adChoicesView);
            } else {
                adChoicesContainerStore.setVisibility(View.GONE);
            }
            ImageLoader.with(getApplicationContext()).load(ad.getImageUrl()).apply(adImageOptions).into(adHomeStoreImg);
            ad.registerViewForInteraction(adHomeStore);
            adHomeStoreTitle.setText(ad.getTitle());
            adHomeStoreDes.setText(ad.getDescription());
            adHomeStore.setVisibility(View.VISIBLE);
            EventTracker.logEvent("Operation", "Action_Ad_HomeSticker_Show");
            EventTracker.reportStat(753031, storeAd.getChannel());
        }
    }

    @Override
    public void onAdClicked(AdItem ad) {
        if (ad == funnyGifAd) {
            EventTracker.logEvent("Operation", "Action_Ad_HomeMidIntersti_Click");
            EventTracker.reportStat(753024, funnyGifAd.getChannel());
        } else if (ad == topAd) {
            EventTracker.logEvent("Operation", "Action_Ad_HomeTop_Click");
            EventTracker.reportStat(753013, topAd.getChannel());
        } else if (ad == giftAd) {
            EventTracker.logEvent("Operation", "Action_Ad_HomeIntersti_Click");
            EventTracker.reportStat(753004, giftAd.getChannel());
        } else if (ad == storeAd) {
            EventTracker.logEvent("Operation", "Action_Ad_HomeSticker_Click");
            EventTracker.reportStat(753032, storeAd.getChannel());
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The toolbar starts 100dp below its resting place and, 200ms after the window attaches,
        // slides up to zero over 500ms.
        final float translation = DisplayUtils.dpToPxFloat(100);
        mBottomToolbar.setTranslationY(translation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator translateY = ObjectAnimator.ofFloat(mBottomToolbar, "translationY", translation, 0).setDuration(500);
                translateY.start();
            }
        }, 200);
    }

    private void initAppsFlyer() {
        // Device values from these helpers and the app's device id are all set before
        // startTracking is called.
        AppsFlyerLib.getInstance().setImeiData(com.baidu.a.a.c.b_2.b(this));
        AppsFlyerLib.getInstance().setAndroidIdData(com.baidu.a.a.c.b_2.c(this));
        AppsFlyerLib.getInstance().setCustomerUserId(AppUtils.getDeviceId());
        String key = "YOUR_APPSFLYER_DEV_KEY";
        AppsFlyerLib.getInstance().startTracking(getApplication(), key);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // && binds tighter than ?:, so the rating guide is checked only for the back key. When it
        // shows, false is returned without calling super, skipping the default back handling for
        // that press; any other key goes to super.
        return keyCode == KeyEvent.KEYCODE_BACK && FeedbackManager.getInstance().showRatingGuideIfDue(this) ? false : super.onKeyDown(keyCode, event);
    }

    private void inflateAdPanel() {
        if (adPanel == null) {
            // findViewById finds the ViewStub only before inflation, which is why the whole block
            // is guarded by adPanel being null.
            adPanel = ((ViewStub) findViewById(R.id.adPanel)).inflate();
            adContainer = adPanel.findViewById(R.id.ad_container);
            adImagePager = adPanel.findViewById(R.id.img_ad_vp);
            adImage = adPanel.findViewById(R.id.ad_image);
            adChoicesContainer = adPanel.findViewById(R.id.ad_choices_container);
            adIcon = adPanel.findViewById(R.id.ad_icon);
            adTitle = adPanel.findViewById(R.id.ad_title);
            adDesc = adPanel.findViewById(R.id.ad_desc);
            btnInstall = adPanel.findViewById(R.id.btn_install);

            adDefault = adPanel.findViewById(R.id.ad_defalut);
            loadingView = adPanel.findViewById(R.id.loading);
            btnBack = adPanel.findViewById(R.id.btn_back);
            // Closing from inside the panel stops and rewinds the pager, picks a new banner, hides
            // the panel and refreshes topAd for the next opening.
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adImagePager.stopAutoScroll();
                    adImagePager.setCurrentItem(0);
                    resetAdBackground();
                    adPanel.setVisibility(View.GONE);
                    topAd.refresh();
                }
            });
            // The adapter is created once and tied to the top ad's id.
            if (adAdapter == null) {
                adAdapter = new AdBannerAdapter(this);
                adAdapter.setAdSid(topAd.getAdId());
            }
            adImagePager.setAdapter(adAdapter);
        }
    }

    private void loadToolbarBackgrounds() {
        // Cancels the pending clearing posted by onPause so it cannot wipe the backgrounds set
        // just below. The six views match those cleared in onPause.
        handler.removeCallbacksAndMessages(null);
        BitmapUtils.loadBackground(getApplicationContext(), mBottomToolbar, R.drawable.home_bottom);
        BitmapUtils.loadBackground(this.getApplicationContext(), findViewById(R.id.btn_camera), R.drawable.home_camera_btn);
        BitmapUtils.loadBackground(this.getApplicationContext(), adTitleHomeMid, R.drawable.ad_bg_home_mid);
        BitmapUtils.loadBackground(this.getApplicationContext(), findViewById(R.id.img_title), R.drawable.title);
        BitmapUtils.loadBackground(this.getApplicationContext(), findViewById(R.id.btn_album), R.drawable.home_album);
        BitmapUtils.loadBackground(this.getApplicationContext(), findViewById(R.id.img_install), R.drawable.ic_install);

    }

    /**
     * Called from onCreate with the launch extras; with no extras it receives -1 and a null
     * string.
     */
    public void handleLaunchAction(int action, String data) {
    }
}
