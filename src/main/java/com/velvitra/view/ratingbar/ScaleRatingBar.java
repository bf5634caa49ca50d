/*
 * Subclass that adds only the three standard view constructors to BaseRatingBar, so it measures,
 * draws and handles touches in exactly the same way.
 */
package com.velvitra.view.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The rating bar of the rating guide dialog.
 */
public class ScaleRatingBar extends BaseRatingBar {

    public ScaleRatingBar(Context context) {
        super(context);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
