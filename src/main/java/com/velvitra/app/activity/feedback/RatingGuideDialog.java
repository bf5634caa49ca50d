/*
 * Shows a centered rating prompt that back and outside taps do not close, whose star bar first
 * fills itself one star every 150 ms. Once that animation ends, the user's changes to the stars
 * set rating and swap the image and text between a feedback variant and a store variant. For
 * ratings up to 3 the action button opens FeedbackActivity, and for higher ones the market page;
 * either way it marks the app starred in FeedbackManager. The close button resets the manager's
 * counters. Both buttons log an event and dismiss the dialog.
 */
package com.velvitra.app.activity.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.snapfliter.R;
import com.velvitra.analytics.EventTracker;
import com.velvitra.utils.AppUtils;
import com.velvitra.view.ratingbar.BaseRatingBar;
import com.velvitra.view.ratingbar.ScaleRatingBar;

public class RatingGuideDialog extends Dialog implements View.OnClickListener {
    private static final int[] BUTTON_IDS = {R.id.btn_feedback, R.id.btn_close};
    private ScaleRatingBar ratingBar;
    private TextView textView;
    private ImageView imageView;
    private int rating;
    private Context context;
    /**
     * Created with no Looper argument, so it binds to the thread that builds the dialog, which
     * must have one.
     */
    private Handler handler = new Handler();
    /**
     * Stays false during the animation so the bar's own setRating calls do not overwrite rating or
     * the view.
     */
    private boolean animationDone = false;

    public RatingGuideDialog(Context context) {
        super(context, R.style.common_dialog_style);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gp_guide);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        final WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.gravity = Gravity.CENTER;
        windowLayoutParams.alpha = 1.0f;
        windowLayoutParams.dimAmount = 0.5f;
        window.setAttributes(windowLayoutParams);

        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        textView = findViewById(R.id.btn_feedback);
        imageView = findViewById(R.id.imageview);
        ratingBar = findViewById(R.id.scale_ratingbar);
        ratingBar.setOnRatingChangeListener(new BaseRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(BaseRatingBar ratingBar, float rating) {
                if (animationDone) {
                    RatingGuideDialog.this.rating = (int) rating;
                    updateView();
                }
            }
        });
        handler.postDelayed(animationRunnable, 150);
    }

    // Fills the stars one by one before the user may change the rating
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // rating climbs 1 to 5 on successive runs, and the sixth run leaves it at 6. Pressing
            // the button without touching the stars therefore takes the store branch.
            rating++;
            if (rating <= 5) {
                ratingBar.setRating(rating);
                handler.postDelayed(this, 150);
            } else {
                animationDone = true;
                handler.removeCallbacks(animationRunnable);
            }
        }
    };

    public static boolean show(Activity activity) {
        // Returns false without building anything for a null or finishing activity. Failures
        // during construction or show also return false.
        if (activity == null || activity.isFinishing() || activity.isFinishing()) return false;
        try {
            RatingGuideDialog dialog = new RatingGuideDialog(activity);
            dialog.show();
            EventTracker.logEvent("Operation", "Action_Gp_Show");
            // Returning isShowing lets showRatingGuideIfDue tell its caller whether the guide
            // really appeared.
            return dialog.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Prevent dismiss dialog when back key down
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                // Closing resets the counters rather than marking starred, so the guide can return
                // after three more saves or shares.
                FeedbackManager.getInstance().resetCounters();
                EventTracker.logEvent("Operation", "Action_Close");
                break;
            case R.id.btn_feedback:
                if (rating <= 3) {
                    FeedbackActivity.start(context);
                    EventTracker.logEvent("Operation", "Action_Feedback");
                } else {
                    AppUtils.openMarket(context, AppUtils.getMarketUrl());
                    EventTracker.logEvent("Operation", "Action_Gp_Click");
                }
                // Either feedback path sets the starred flag, which stops showRatingGuideIfDue
                // from showing the guide again.
                FeedbackManager.getInstance().markStarred();
                break;
        }
        dismiss();
    }

    private void updateView() {
        // Uses the same threshold as onClick: 1 to 3 stars shows the feedback art and text, and 4
        // or more shows the star variant.
        int imageResId = rating <= 3 ? R.drawable.feedback_bg : R.drawable.star_bg;
        int textResId = rating <= 3 ? R.string.guide_feedback_text:R.string.guide_star_text;
        textView.setText(textResId);
        imageView.setImageResource(imageResId);
    }
}
