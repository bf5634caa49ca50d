/*
 * Lets the superclass measure as usual, then replaces only the height, computed from the measured
 * width and the aspect given to setAspectSize. Until both aspect parts are positive, it behaves
 * like a plain ImageView.
 */
package com.velvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose height follows its width in a given aspect, e.g. setAspectSize(1080, 540)
 * makes a 720px wide view 360px high.
 */
public class AspectImageView extends ImageView {

    private int aspectWidth;
    private int aspectHeight;

    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectSize(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        // Forces a new measure pass so that the new aspect takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectWidth > 0 && aspectHeight > 0) {
            int width = getMeasuredWidth();
            // Long arithmetic keeps width times aspectHeight from overflowing int; the result is
            // truncated, e.g. width 101 at 1080:540 gives 54540 / 1080 = 50. The height spec is
            // not applied to this value.
            setMeasuredDimension(width, (int) ((long) width * aspectHeight / aspectWidth));
        }
    }
}
