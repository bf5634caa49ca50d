package com.velvitra.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A scroller whose scroll durations are multiplied by a factor, so a pager can change pages more
 * slowly (factor above 1) or at the normal speed (factor 1).
 */
public class SpeedScroller extends Scroller {

    private double factor = 1;

    public SpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationFactor(double factor) {
        this.factor = factor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
    }
}
