/*
 * Keeps three values in shared preferences: a count of saves and shares, a starred flag and a
 * threshold. From them it decides when RatingGuideDialog appears. onSaved and onShared bump the
 * count, showRatingGuideIfDue compares it with the threshold, and the dialog's buttons then either
 * reset the count or set the flag.
 */
package com.velvitra.app.activity.feedback;

import android.app.Activity;
import android.content.Context;

import com.velvitra.utils.PreferenceUtils;

public class FeedbackManager {
    private static final String KEY_GP_STAR_TIMES = "pref_gp_star_times";
    private static final String KEY_GP_STAR = "pref_gp_star";
    private static final String KEY_GP_LIMIT_TIMES = "pref_gp_limit_times";
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance.
     */
    private volatile static FeedbackManager instance;

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    instance = new FeedbackManager();
                }
            }
        }
        return instance;
    }

    public int getStarTimes() {
        return PreferenceUtils.getInt(KEY_GP_STAR_TIMES, 0);
    }

    public void incrementStarTimes() {
        PreferenceUtils.putInt(KEY_GP_STAR_TIMES, getStarTimes() + 1);
    }

    /**
     * Raises the threshold from its default of 1 to 2, so after a close the guide needs three more
     * events instead of two.
     */
    public void resetCounters() {
        PreferenceUtils.putInt(KEY_GP_STAR_TIMES, 0);
        PreferenceUtils.putInt(KEY_GP_LIMIT_TIMES, 2);
    }

    public boolean isStarred() {
        return PreferenceUtils.getBoolean(KEY_GP_STAR, false);
    }

    public void markStarred() {
        PreferenceUtils.putBoolean(KEY_GP_STAR, true);
    }

    /** A saved photo or video counts toward the rating guide. */
    public void onSaved() {
        incrementStarTimes();
    }

    /** A share counts toward the rating guide. */
    public void onShared() {
        incrementStarTimes();
    }

    /** Back on the home screen: true when the rating guide opens instead of leaving. */
    public boolean showRatingGuideIfDue(Context context) {
        int limitTimes = PreferenceUtils.getInt(KEY_GP_LIMIT_TIMES, 1);
        // The count must exceed the threshold, so with the default 1 the second save or share
        // makes the guide due. Short-circuiting means the dialog is built only when due and not
        // starred. The context must be an Activity for the cast.
        return getStarTimes() > limitTimes && !isStarred() && RatingGuideDialog.show((Activity) context);
    }
}
