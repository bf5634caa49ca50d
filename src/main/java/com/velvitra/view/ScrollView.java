/*
 * Gates both touch interception and touch handling on the canScroll flag. When the flag is false,
 * touches are neither taken from children nor consumed, so they go to the children or back to the
 * parent, while scrolling from code still moves the view.
 */
package com.velvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A scroll view whose user scrolling can be switched off; scrollTo from code still works.
 */
public class ScrollView extends android.widget.ScrollView {

    /**
     * Starts true, so the view scrolls like a normal ScrollView until it is switched off.
     */
    private boolean canScroll = true;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits: with canScroll false the superclass never sees the event, so no
        // drag can begin.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
