/*
 * Shows a finished photo or video, from the camera or the album, and lets the user share it to a
 * listed app or a system chooser, delete it, or tap it to grow to full screen and back, above a
 * bottom native ad panel. onCreate starts the ad load and then calls readIntent, which reads the
 * extras, builds the sharer and calls setupMedia and setupRecycler. After the first layout pass,
 * resizeMedia fits the preview and stores collapsedRect and expandedRect for expandPreview and
 * collapsePreview. The tap, close and back handlers all check panelExpanded to choose between
 * expanding and collapsing. Once showNativeAd posts its first message, animHandler toggles the
 * ad's download-icon animation until onDestroy clears its messages.
 */
package com.velvitra.app.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.request.RequestOptions;
import com.camera.snapfliter.R;
import com.velvitra.ad.core.AdError;
import com.velvitra.ad.core.AdEventListener;
import com.velvitra.ad.core.AdItem;
import com.velvitra.ad.core.AdManager;
import com.velvitra.analytics.EventTracker;
import com.velvitra.app.activity.feedback.FeedbackActivity;
import com.velvitra.app.activity.feedback.FeedbackManager;
import com.velvitra.rotation.FilterFactory;
import com.velvitra.share.MediaRepository;
import com.velvitra.share.ShareAdapter;
import com.velvitra.share.ShareItem;
import com.velvitra.sticker.imageloader.ImageLoader;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.DisplayUtils;
import com.velvitra.utils.FileUtils;
import com.velvitra.utils.ShareUtils;
import com.velvitra.view.ConfirmDialog;
import com.velvitra.view.ScrollView;
import com.velvitra.watermark.WatermarkExpiryStore;

import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener, AdEventListener {
    private static final int[] starIds = {R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5};
    private int retryCount = 0;
    @BindView(R.id.img_photo) ImageView imageView;
    @BindView(R.id.videoplay) VideoView mVideoPlay;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.img_close) ImageView closeImg;
    @BindView(R.id.ad_panel) RelativeLayout adPanel;
    @BindView(R.id.sv_content) ScrollView contentView;
    @BindView(R.id.img_watermark) ImageView rmWatermarkBtn;
    @BindView(R.id.title_bar) RelativeLayout titleBar;
    @BindView(R.id.txt_title) TextView titleTv;
    /**
     * Holds btn_feedback and btn_google_play, which onCreate wires to onClick by hand.
     */
    @BindView(R.id.vs_gp_guide) View mGpGuideView;
    /**
     * Path from the "video_play_path" extra, set once in readIntent. It is handed to ShareUtils
     * and deleted by confirmDelete.
     */
    private String videoPath;
    /**
     * True only when the path ends with ".jpg", and false when it is null. It picks which view the
     * close and back handlers collapse, and it sets the share mode passed to ShareUtils.
     */
    private boolean isImage;
    private ShareUtils sharer;

    /**
     * Set only by resizeMedia. Its width and height are where expandPreview starts and where
     * collapsePreview ends, so they stay zero until resizeMedia has run.
     */
    private Rect collapsedRect = new Rect();
    /**
     * Read by the animations only in their VideoView branches: expandPreview uses its height to
     * center the video, and collapsePreview eases the top margin down from its top.
     */
    private Rect expandedRect = new Rect();

    //源文件来源, from camera or video 或者gallery
    private int sourceType;
    /**
     * Set to true when expandPreview starts and back to false when collapsePreview starts. Both
     * methods check it, so a repeated request in the same direction does nothing.
     */
    private boolean panelExpanded;
    /**
     * Comes from the "rm_watermark" extra, which defaults to true, so the watermark button is
     * hidden unless the caller passes false.
     */
    private boolean removeWatermark = true;
    /**
     * Found in onAdLoaded. While it is null, animHandler does nothing and posts nothing, so the
     * blink loop stops.
     */
    ImageView downloadImg;
    /**
     * Obtained and loaded in onCreate, refreshed in onResume and destroyed in onDestroy.
     * onAdLoaded and onAdClicked react only when their item is this same object.
     */
    private AdItem nativeAd;
    /**
     * Inflated from its ViewStub by whichever of showNativeAd and onAdLoaded runs first. The null
     * checks matter because the stub leaves the hierarchy after its first inflate, so a second
     * findViewById for it would return null.
     */
    private View adView;
    private LinearLayout adChoicesContainer;
    private RequestOptions adOptions;
    /**
     * Placeholder and error image for the ad icon that onAdLoaded loads.
     */
    private RequestOptions imageOptions;
    /**
     * Set in onDestroy so that a late onAdLoaded callback no longer touches the views.
     */
    private boolean destroyed;
    /**
     * Runs on the main thread. Messages 0 and 1 post each other one second apart: 0 starts the
     * download icon's frame animation and 1 stops it, so the icon plays for a second, rests for a
     * second, and repeats.
     */
    Handler animHandler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (downloadImg != null) {
                        // The cast assumes the icon's background is an AnimationDrawable; any
                        // other background throws ClassCastException here.
                        AnimationDrawable animation = (AnimationDrawable) downloadImg.getBackground();
                        animation.start();

                        Message msgn = new Message();
                        msgn.what = 1;
                        animHandler.sendMessageDelayed(msgn, 1000);
                    }
                    break;
                case 1:
                    if (downloadImg != null) {
                        AnimationDrawable animation = (AnimationDrawable) downloadImg.getBackground();
                        animation.stop();

                        Message msgn = new Message();
                        msgn.what = 0;
                        animHandler.sendMessageDelayed(msgn, 1000);
                    }
                    break;
                default:
                    // Any other message code goes to the base Handler.
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Binds the views and wires the guide buttons, starts loading the ad, runs readIntent, and
     * last builds the image request options.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ButterKnife.bind(this);
        // These two buttons sit inside the guide view and are routed to this activity's onClick.
        mGpGuideView.findViewById(R.id.btn_feedback).setOnClickListener(this);
        mGpGuideView.findViewById(R.id.btn_google_play).setOnClickListener(this);

        //Native广告对象
        nativeAd = AdManager.getInstance().getAd(137968);
        // Attaches this activity to the ad's callbacks before the load is started.
        nativeAd.setAdListener(this);
        nativeAd.load();
        // After the ad is assigned: readIntent shows it at once when it is ready.
        readIntent();
        adOptions = new RequestOptions();
        adOptions.placeholder(R.drawable.default_ad_bg).error(R.drawable.default_ad_bg);
        imageOptions = new RequestOptions();
        imageOptions.placeholder(R.drawable.default_img).error(R.drawable.default_img);
    }

    /**
     * Chooses a display path from the "video_play_path" extra. A ".jpg" file is decoded into
     * imageView and the VideoView is hidden; any other path is played as a looping video in
     * mVideoPlay. Each path arranges one resizeMedia call after layout. A null or empty path
     * returns at once, with both views left as they are.
     */
    protected void setupMedia() {
        String mediaPlayPath = getIntent().getStringExtra("video_play_path");
        if (mediaPlayPath == null || mediaPlayPath.isEmpty()) return;
        // endsWith is case-sensitive, so a ".JPG" path takes the video branch.
        if (mediaPlayPath.endsWith(".jpg")) {
            try {
                Bitmap bitmap =
                        BitmapFactory.decodeFile(mediaPlayPath);
                // decodeFile returns null for a file it cannot decode; then nothing is shown and
                // no resize is scheduled.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    mVideoPlay.setVisibility(View.GONE);
                    // The listener removes itself after its first call, so resizeMedia runs once,
                    // at a point where the view's measured size is known.
                    imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            resizeMedia();
                            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            imageView.setVisibility(View.GONE);
            // The source, controller and listeners are attached 100 ms later; the layout listener
            // below is registered at once.
            mVideoPlay.postDelayed(new Runnable() {
                @Override public void run() {
                    mVideoPlay.setVideoURI(Uri.parse(mediaPlayPath));
                    MediaController mediaCtrler = new MediaController(ShareActivity.this);
                    // The controller is attached but kept invisible; taps are handled by the touch
                    // listener instead.
                    mediaCtrler.setVisibility(View.INVISIBLE);
                    mVideoPlay.setMediaController(mediaCtrler);
                    mVideoPlay.setOnTouchListener(new View.OnTouchListener() {
                        @Override public boolean onTouch(View v, MotionEvent event) {
                            // Returning true on ACTION_DOWN claims the gesture, so the matching
                            // ACTION_UP comes back here, where it toggles the preview. Other
                            // actions are not consumed.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (panelExpanded) collapsePreview(v);
                                else expandPreview(v);
                                return true;
                            }
                            return false;
                        }
                    });
                    mVideoPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            // Restarting on completion makes the video loop.
                            mVideoPlay.start();
                        }
                    });
                    mVideoPlay.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning false marks the error as not handled, which leaves
                            // VideoView's default error handling in place.
                            return false;
                        }
                    });
                    mVideoPlay.start();
                }
            }, 100);
            // resizeMedia reads mVideoPlay's measured width and height, so it has to wait for this
            // first layout pass.
            mVideoPlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    resizeMedia();
                    mVideoPlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Reads the launch extras, sets the title, logs where the result came from, creates the
     * sharer, builds the preview and the share row, and shows the ad if it has already loaded.
     */
    protected void readIntent() {
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("video_play_path");
        isImage = videoPath != null && videoPath.endsWith(".jpg");
        // The value 1 marks an album result. Any other value, including the default 0, takes the
        // camera title and camera events.
        sourceType = intent.getIntExtra("ext_from", 0);
        removeWatermark = intent.getBooleanExtra("rm_watermark", true);
        //去过水印，就隐藏去水印按钮
        if (removeWatermark) rmWatermarkBtn.setVisibility(View.INVISIBLE);

        titleTv.setText(sourceType == 1 ? R.string.album_title
                : R.string.share_title);

        if (sourceType == 1) {
            EventTracker.logEvent("Operation", "Action_View_Result_From_Album");
            EventTracker.logPageEvent("View_Result", "FROM_ALBUM");
        } else {
            // Camera results also log the current filter name in the form "FILTER-<name>".
            String filter = "FILTER-" + FilterFactory.getCurrentName();
            String event = "FROM_CAMERA|" + filter;
            EventTracker.logEvent("Operation", "Action_View_Result_From_Camera");
            EventTracker.logPageEvent("View_Result", event);
        }

        // The third argument is 0 for a ".jpg" path and 1 otherwise.
        sharer = new ShareUtils(getApplicationContext(), videoPath,
                isImage ? 0 : 1);
        setupMedia();
        setupRecycler();

        imageView.setFocusable(false);
        mVideoPlay.setFocusable(false);
        recyclerView.setFocusable(false);

        // The watermark-entry event is logged only when WatermarkExpiryStore reports the stored
        // state as not valid.
        if (!WatermarkExpiryStore.isValid()) {
            EventTracker.logEvent("Operation", "Action_Ad_Watermark_EntryShow");
        }

        // If the load finished before this point, the panel slides in now; otherwise onAdLoaded
        // fills the ad view later.
        if (nativeAd != null && nativeAd.isLoaded()) {
            showNativeAd();
        }
    }

    /**
     * Inflates the ad view if it is not there yet, slides it in, and posts the first blink
     * message.
     */
    private void showNativeAd() {
        if (adView == null) {
            adView = ((ViewStub) findViewById(R.id.vs_native_ad)).inflate();
        }
        Animation anim = AnimationUtils.loadAnimation(ShareActivity.this.getApplicationContext(),
                R.anim.ad_reslut_bottom_trans_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation animation) {
                // The ad view is made visible only after the slide-in animation ends.
                adView.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }
        });
        adView.startAnimation(anim);

        Message msg = new Message();
        msg.what = 0;
        // The blink loop starts two seconds after the ad is shown.
        animHandler.sendMessageDelayed(msg, 2000);
    }

    /**
     * Grows the tapped preview from collapsedRect's size to the full screen over 300 ms. At the
     * same time it shrinks the title bar to nothing and scrolls the content back to the top. The
     * ad panel is hidden first, and the close button appears only when the animation ends.
     */
    private void expandPreview(final View view) {
        if (!panelExpanded) {
            hideAdPanel();
            panelExpanded = true;
            // The top margin is captured once before animating, so each frame interpolates from
            // this starting value instead of from the margin the previous frame wrote.
            final int mediaTop =
                    ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;
            ValueAnimator animatorW =
                    ValueAnimator.ofInt(collapsedRect.width(), DisplayUtils.getScreenWidth());
            animatorW.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams trlp =
                            (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                    // The title bar shrinks linearly with the fraction. If dpToPx(56) is 168, it
                    // is 84 px tall at the halfway point and 0 at the end.
                    trlp.height = (int) (DisplayUtils.dpToPx(56)
                            * (1 - animation.getAnimatedFraction()));
                    titleBar.setLayoutParams(trlp);

                    RelativeLayout.LayoutParams lp =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp.width = value;
                    // Only the video view gets margins, which center it vertically in the
                    // full-screen box. With mediaTop 100, a 1920 screen and expandedRect height
                    // 1080, the margins reach top 420 and bottom 420 at the end. At the halfway
                    // point the top margin is 50 + 210 = 260.
                    if (view instanceof VideoView) {
                        lp.topMargin = (int) (mediaTop * (1 - animation.getAnimatedFraction())
                                + (DisplayUtils.getScreenHeight() - expandedRect.height())
                                * animation.getAnimatedFraction() / 2);
                        lp.bottomMargin = (int) ((DisplayUtils.getScreenHeight() - expandedRect.height())
                                * animation.getAnimatedFraction() / 2);
                    }
                    view.setLayoutParams(lp);
                }
            });

            ValueAnimator animatorH =
                    ValueAnimator.ofInt(collapsedRect.height(), DisplayUtils.getScreenHeight());
            animatorH.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams lp =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp.height = value;
                    view.setLayoutParams(lp);
                }
            });

            // Scrolls from the current offset back to 0 in parallel, so the enlarged preview
            // starts at the top of the scroll view.
            ValueAnimator animatorY = ValueAnimator.ofInt(contentView.getScrollY(), 0);
            animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    contentView.scrollTo(0, value);
                }
            });

            AnimatorSet set = new AnimatorSet();
            // All three animators share one 300 ms duration and start together.
            set.play(animatorW).with(animatorH).with(animatorY);
            set.setDuration(300);
            set.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    // Scrolling is locked while expanded; collapsing unlocks it.
                    contentView.setCanScroll(false);
                }

                @Override public void onAnimationEnd(Animator animation) {
                    closeImg.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
            // The preview-click event is logged each time an expansion starts.
            EventTracker.logEvent("Operation", "Action_Preview_Click");
        }
    }

    /**
     * The reverse of expandPreview. It animates from the view's current size back to collapsedRect
     * and restores the title bar to 56dp. The ad panel reappears only when the animation ends.
     */
    private void collapsePreview(final View view) {
        if (!panelExpanded) return;
        panelExpanded = false;
        // Starts from the view's current size rather than from the screen size.
        ValueAnimator animatorW =
                ValueAnimator.ofInt(view.getWidth(), collapsedRect.width());
        // The bottom margin is read once and scaled toward 0 on each frame; a starting value of
        // 420 becomes 210 at the halfway point.
        int initialBottomMargin =
                ((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin;
        animatorW.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.width = value;
                if (view instanceof VideoView) {
                    // collapsedRect.top is always 0, so the top margin eases from expandedRect.top
                    // down to 0.
                    lp.topMargin = (int) (expandedRect.top * (1 - animation.getAnimatedFraction()))
                            + collapsedRect.top;
                    lp.bottomMargin =
                            (int) (initialBottomMargin * (1 - animation.getAnimatedFraction()));
                }
                view.setLayoutParams(lp);
            }
        });

        ValueAnimator animatorH =
                ValueAnimator.ofInt(view.getHeight(), collapsedRect.height());
        animatorH.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.height = value;
                view.setLayoutParams(lp);
            }
        });

        // The title bar always grows from 0, which is where expandPreview leaves it.
        ValueAnimator animatorTitle = ValueAnimator.ofInt(0, DisplayUtils.dpToPx(56));
        animatorTitle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams trlp =
                        (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                trlp.height = value;
                titleBar.setLayoutParams(trlp);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                // The close button is hidden as soon as the collapse begins.
                closeImg.setVisibility(View.INVISIBLE);
            }

            @Override public void onAnimationEnd(Animator animation) {
                // Scrolling is unlocked and the ad panel returns only once the collapse has
                // finished.
                contentView.setCanScroll(true);
                showAdPanel();
            }

            @Override public void onAnimationCancel(Animator animation) {

            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
        });
        set.play(animatorW).with(animatorH).with(animatorTitle);
        set.setDuration(300);
        set.start();
    }

    private void hideAdPanel() {
        // INVISIBLE keeps the panel's space in the layout, so the views around it do not shift.
        adPanel.setVisibility(View.INVISIBLE);
    }

    private void showAdPanel() {
        adPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation. Cancel only closes the dialog. Confirm deletes the media file and the
     * file named by the "actual_file_path" extra, reports RESULT_OK and finishes.
     */
    private void confirmDelete() {
        final ConfirmDialog dialog = new ConfirmDialog(this, R.string.delete_file_confirm_title);
        dialog.showDialog();
        dialog.setCancelListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // delete the media file
                FileUtils.deleteFile(videoPath);
                Intent intent = getIntent();
                if(intent != null) {
                    String actualFilePath = intent.getStringExtra("actual_file_path");
                    // A second file is deleted too: the one named by the "actual_file_path" extra,
                    // when the activity has an intent.
                    FileUtils.deleteFile(actualFilePath);
                }
                dialog.dismissDialog();
                // RESULT_OK tells the caller that the files were deleted.
                setResult(RESULT_OK);
                finish();
                EventTracker.logEvent("Operation", "Action_Share_Delete");
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Playback resumes on each onResume, and the ad is refreshed.
        if (mVideoPlay != null) {
            mVideoPlay.start();
        }

        if(nativeAd != null)
            nativeAd.refresh();
    }

    /**
     * Load failures are ignored; nothing is retried here.
     */
    @Override public void onAdFailed(AdItem adItem, AdError adError) {

    }

    /**
     * Fills the ad view with the loaded ad's icon, title and description, shows the ad-choices
     * area only for the SDK channel, and registers the view for clicks. It is skipped for any
     * other ad item and after onDestroy.
     */
    @Override public void onAdLoaded(AdItem adItem) {
        if (adItem == nativeAd && !destroyed) {
            EventTracker.logEvent("Operation", "Action_Ad_ResultBot_Show");

            if (adView == null) {
                adView = ((ViewStub) findViewById(R.id.vs_native_ad)).inflate();
            }

            ImageView imgAdView = adView.findViewById(R.id.img_ad_icon);
            imgAdView.setVisibility(View.VISIBLE);

            ImageView icon = adView.findViewById(R.id.ad_icon);
            downloadImg = adView.findViewById(R.id.img_download);

            downloadImg.setVisibility(View.VISIBLE);
            TextView title = adView.findViewById(R.id.ad_title);
            TextView subTitle = adView.findViewById(R.id.ad_desc);

            if (adChoicesContainer == null) {
                adChoicesContainer =
                        adView.findViewById(R.id.ad_choices_container);
            }
            // Only CHANNEL_SDK ads get the extra view inside the container; for any other channel
            // the container is removed from the layout.
            if (adItem.getChannel() == AdItem.CHANNEL_SDK) {
                adChoicesContainer.setVisibility(View.VISIBLE);
                com.duapps.ad.b_2 choices =
                        new com.duapps.ad.b_2(ShareActivity.this,
                                adItem.getNativeAd(), true);
                // The container is emptied before adding, so a repeated load does not stack a
                // second view.
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(choices);
            } else {
                adChoicesContainer.setVisibility(View.GONE);
            }

            // Loads the icon through the shared loader, using imageOptions for the placeholder and
            // error image.
            ImageLoader.with(this).load(adItem.getIconUrl()).apply(imageOptions).into(icon);
            title.setText(adItem.getTitle());
            subTitle.setText(adItem.getDescription());
            // When you need to register ad View to let it can be clicked, call this
            // method in success callback.
            adItem.registerViewForInteraction(adView);
        }
    }

    /**
     * Logs a click only for this activity's own ad.
     */
    @Override public void onAdClicked(AdItem adItem) {
        if (adItem == nativeAd) {
            EventTracker.logEvent("Operation", "Action_Ad_ResultBot_Click");
        }
    }

    @OnClick @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.img_photo:
                // A photo tap toggles the preview here; video taps take the touch listener set up
                // in setupMedia.
                if (panelExpanded) collapsePreview(imageView);
                else expandPreview(imageView);
                break;
            case R.id.img_close:
                // Collapses whichever preview is shown, chosen by isImage.
                collapsePreview(isImage ? imageView : mVideoPlay);
                break;
            case R.id.btn_feedback:
                FeedbackActivity.start(this);
                // Both guide buttons mark the app as starred in FeedbackManager, and each logs its
                // own event.
                FeedbackManager.getInstance().markStarred();
                EventTracker.logEvent("Operation", "Action_Feedback");
                break;
            case R.id.btn_google_play:
                // Opens the app's own store listing by package name.
                AppUtils.openGooglePlay(this, getPackageName());
                FeedbackManager.getInstance().markStarred();
                EventTracker.logEvent("Operation", "Action_Gp_Click");
                break;
        }
    }

    @Override public void finish() {
        super.finish();
        // Every finish, including the ones from delete and back, runs AppUtils.finishTransition
        // afterwards.
        AppUtils.finishTransition(this);
    }

    /**
     * Fits the preview to its media and records two rectangles. collapsedRect is the collapsed
     * on-screen box, and its top is always 0. expandedRect is the media's full-screen box, which
     * the expand and collapse animations use. It must run after layout, because it reads the view's
     * measured width and height.
     */
    private void resizeMedia() {
        // Works on the ".mp4" video or the decoded bitmap, whichever is present. It sizes the
        // preview to fit its box, moves the watermark button in line with the fitted media's right
        // edge, and fills both rectangles.
        String videoPath = getIntent().getStringExtra("video_play_path");
        int viewWidth = DisplayUtils.getScreenWidth();
        int viewHeight = DisplayUtils.getScreenHeight();

        // Only an existing ".mp4" file takes this branch; otherwise the bitmap branch is tried,
        // and if neither applies nothing changes.
        if (FileUtils.fileExists(videoPath) && videoPath.endsWith(".mp4")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                // A failure here is only printed. The null checks below then leave both sizes at
                // 0.
                retriever.setDataSource(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int videoHeight = 0;
            int videoWidth = 0;
            String extractHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String extractWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

            // isDigitsOnly guards parseInt, so a missing or non-numeric value leaves the size at
            // 0.
            if (extractHeight != null && TextUtils.isDigitsOnly(extractHeight)) {
                videoHeight = Integer.parseInt(extractHeight);
            }

            if (extractWidth != null && TextUtils.isDigitsOnly(extractWidth)) {
                videoWidth = Integer.parseInt(extractWidth);
            }

            try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }

            // The larger of the two ratios fits the media inside the view in both directions. A
            // 1080×1920 video in a 1080×1200 view gives ratios 1.0 and 1.6, so the scale is 1.6
            // and realWidth is 675.
            double scale =
                    Math.max((double) videoWidth / mVideoPlay.getWidth(), (double) videoHeight
                            / mVideoPlay.getHeight());

            int realWidth = (int) (videoWidth / scale);

            int hw = DisplayUtils.getScreenWidth() / 2;
            // With a 1080 screen and realWidth 675, hw is 540 and the right edge is at 877, so the
            // button's right margin grows by 1080 − 877 = 203.
            int realVideoRight = hw + realWidth / 2;
            RelativeLayout.LayoutParams rlp =
                    (RelativeLayout.LayoutParams) rmWatermarkBtn.getLayoutParams();
            int marginRight = rlp.rightMargin;
            rlp.rightMargin = DisplayUtils.getScreenWidth() - realVideoRight + marginRight;
            rmWatermarkBtn.setLayoutParams(rlp);

            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) mVideoPlay.getLayoutParams();
            // Only the width changes; the height comes from the existing layout params.
            lp.width = realWidth;
            mVideoPlay.setLayoutParams(lp);
            // Centers the fitted width: 540 − 337 = 203, so collapsedRect spans 203 to 878.
            int start = mVideoPlay.getWidth() / 2 - realWidth / 2;
            collapsedRect.set(start, 0, start + realWidth, lp.height);

            // Scales the video to the screen width and caps it at the screen height. A 1920×1080
            // video on a 1080×1920 screen gives 607 px, so imageTop is (1920 − 607) / 2 = 656.
            int imageHeight =
                    Math.min((int) (videoHeight / ((float) videoWidth / viewWidth)), viewHeight);
            int imageLeft = Math.max((viewWidth - viewWidth) / 2, 0);
            int imageTop = Math.max((viewHeight - imageHeight) / 2, 0);

            expandedRect.set(imageLeft, imageTop, Math.min(videoWidth + imageLeft, viewWidth),
                    imageTop + imageHeight);
        } else if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // Same fit as the video branch, but based on imageView's own width instead of the
            // screen width.
            double scale = Math.max((double) bitmap.getWidth() / imageView.getWidth(),
                    (double) bitmap.getHeight() / imageView.getHeight());
            int realWidth = (int) (bitmap.getWidth() / scale);

            int hw = imageView.getWidth() / 2;
            int realVideoRight = hw + realWidth / 2;
            RelativeLayout.LayoutParams rlp =
                    (RelativeLayout.LayoutParams) rmWatermarkBtn.getLayoutParams();
            int marginRight = rlp.rightMargin;
            rlp.rightMargin = imageView.getWidth() - realVideoRight + marginRight;
            rmWatermarkBtn.setLayoutParams(rlp);

            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            lp.width = realWidth;
            // The view is kept no taller than the bitmap's pixel height.
            lp.height = Math.min(imageView.getHeight(), bitmap.getHeight());
            imageView.setLayoutParams(lp);

            int start = imageView.getWidth() / 2 - realWidth / 2;
            // Uses imageView's height as measured before the change made just above.
            collapsedRect.set(start, 0, start + realWidth, imageView.getHeight());

            // Centers the bitmap at its pixel size and clamps it to the screen: a 720×960 bitmap
            // on a 1080×1920 screen gives (180, 480, 900, 1440). The animations read expandedRect
            // only for a VideoView, so for a photo this rectangle does not move the view.
            int imageLeft = Math.max((viewWidth - bitmap.getWidth()) / 2, 0);
            int imageTop = Math.max((viewHeight - bitmap.getHeight()) / 2, 0);

            expandedRect.set(imageLeft, imageTop, Math.min(bitmap.getWidth() + imageLeft, viewWidth),
                    Math.min(bitmap.getHeight() + imageTop, viewHeight));
        }
    }

    /**
     * Builds a horizontal row of share targets for the media's type and appends two fixed items,
     * delete and share, at the end. The click handler relies on those two staying last.
     */
    private void setupRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        String videoPath = getIntent().getStringExtra("video_play_path");
        // Any path that does not end with ".mp4" is queried as an image.
        String mimeType = videoPath.endsWith(".mp4") ? "video/*" : "image/*";
        final List<ShareItem> mediaList =
                MediaRepository.getInstance(this).queryShareTargets(mimeType, videoPath);
        ShareItem deleteBtn = new ShareItem();
        ShareItem shareBtn = new ShareItem();
        deleteBtn.icon = getResources().getDrawable(R.drawable.delete_icon);
        shareBtn.icon = getResources().getDrawable(R.drawable.share);
        mediaList.add(deleteBtn);
        mediaList.add(shareBtn);
        final ShareAdapter adapter = new ShareAdapter(this, mediaList);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ShareAdapter.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                String filter = "FILTER-" + FilterFactory.getCurrentName();
                String filterParam = "|" + filter;
                // The last item opens the system chooser, the one before it asks to delete, and
                // any other position shares directly to that item's app.
                if (position == mediaList.size() - 1) {
                    sharer.shareWithChooser();
                    if (sourceType == 1) {
                        // Album shares leave out the filter tag that camera shares carry.
                        EventTracker.logEvent("Operation", "Action_Share", "PACKAGE-more|STRICKER-" + stickerName());
                    } else {
                        EventTracker.logEvent("Operation", "Action_Share", "PACKAGE-more|STRICKER-" + stickerName() + filterParam);
                    }
                    // FeedbackManager is told about both chooser shares and direct shares, but not
                    // about deletes.
                    FeedbackManager.getInstance().onShared();
                } else if (position == mediaList.size() - 2) {
                    confirmDelete();
                } else {
                    // share to app
                    ShareItem item = mediaList.get(position);
                    sharer.shareToApp(item.appInfo, "");
                    EventTracker.logEvent("Operation", "Action_Share", "PACKAGE-" + item.packageName + "|STRICKER-" + stickerName() + filterParam);
                    FeedbackManager.getInstance().onShared();
                }
            }
        });
    }

    @Override public void onBackPressed() {
        // While the preview is expanded, back collapses it instead of leaving.
        if (panelExpanded) collapsePreview(isImage ? imageView : mVideoPlay);
        else super.onBackPressed();
    }

    private String stickerName() {
        String sticker = getIntent().getStringExtra("ext_sticker");
        // Returns "NONE" when the "ext_sticker" extra is missing or empty, so the share events
        // always carry a value.
        return sticker == null || sticker.isEmpty() ? "NONE" : sticker;
    }

    @Override protected void onDestroy() {
        // The flag is set before the ad is destroyed, so any later callback is ignored. Removing
        // both message codes stops the blink loop from touching the icon after destruction.
        destroyed = true;
        if (nativeAd != null)
            nativeAd.destroy();
        animHandler.removeMessages(0);
        animHandler.removeMessages(1);
        super.onDestroy();
    }
}
