/*
 * Pages the pager forward on a timer until the last page is reached. startAutoScroll sets
 * autoScrolling and queues message 0 on a ScrollHandler. For each message the handler raises the
 * scroller's duration factor, moves one page, restores the factor, and queues the next message
 * after autoScrollInterval while autoScrolling is still true. scrollToNextPage ends the loop at
 * the last page by clearing autoScrolling and calling the stop listener. At construction,
 * ViewPager's private scroller is swapped by reflection, and onMeasure sizes an AT_MOST height to
 * the tallest child.
 */
package com.velvitra.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager{
    /**
     * Milliseconds between automatic moves; the delay passed to startAutoScroll applies only to
     * the first move.
     */
    private long autoScrollInterval = 3000;             //自动滚动间隔
    /**
     * Set on the scroller only around an automatic move; the handler restores
     * defaultDurationFactor right after, so user swipes keep the normal speed.
     */
    private double autoScrollDurationFactor = 5;
    private double defaultDurationFactor    = 1;
    private Handler handler;

    /**
     * Read by the handler after each move to decide whether to queue another; cleared by
     * stopAutoScroll and by reaching the last page.
     */
    protected boolean autoScrolling = false;
    private SpeedScroller scroller = null;
    private OnStopAutoScrollListener stopListener;

    public AutoScrollViewPager(Context context) {
        super(context);
        initialize();
    }

    public AutoScrollViewPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initialize();
    }

    /**
     * 初始化
     */
    private void initialize() {
        handler = new ScrollHandler(this);
        replaceScroller();
    }

    /**
     * 开始自动滚动
     * @param delayTime
     */
    public void startAutoScroll(int delayTime){
        // The flag is set before queuing so that the first handled message reschedules itself.
        autoScrolling = true;
        scheduleNext(delayTime);
    }

    /**
     * 停止自动滚动
     */
    public void stopAutoScroll(){
        autoScrolling = false;
        // Removing the queued message is needed as well; a message already queued would otherwise
        // still move one page, because scrollToNextPage does not check the flag.
        handler.removeMessages(0);
    }

    private void scheduleNext(long interval) {
        // Clearing first keeps at most one pending move, so repeated startAutoScroll calls do not
        // stack timers.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, interval);
    }

    private void replaceScroller() {
        try {
            // Reads ViewPager's private instance field mScroller and its static sInterpolator; if
            // either lookup fails, the exception is printed and scroller stays null.
            Field scrollerProperty = ViewPager.class.getDeclaredField("mScroller");
            scrollerProperty.setAccessible(true);
            Field interpolatorProperty = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorProperty.setAccessible(true);

            // Reusing ViewPager's own interpolator keeps the easing curve, so only the duration
            // differs.
            scroller = new SpeedScroller(getContext(), (Interpolator) interpolatorProperty.get(null));
            scrollerProperty.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToNextPage() {

        PagerAdapter adapter = this.getAdapter();
        int currentItem = this.getCurrentItem();

        if (adapter == null) {
            return;
        }

        int totalCount = adapter.getCount();
        // With zero or one page nothing moves, but autoScrolling stays true and the listener is
        // not called, so the handler keeps rescheduling every interval.
        if (totalCount <= 1) {
            return;
        }

        // Example: with 4 pages on item 3, the next index is 4, which is at least 4, so
        // auto-scroll stops instead of wrapping.
        currentItem = currentItem + 1;

        // Reaching past the last page does not move the pager; auto-scroll ends and the listener
        // is told.
        if (currentItem >= totalCount) {
            autoScrolling = false;
            if (stopListener != null) {
                stopListener.onAutoScrollStopped();
            }
        } else {
            this.setCurrentItem(currentItem, true);
        }
    }

    public void setOnStopAutoScrollListener(OnStopAutoScrollListener stopListener) {
        this.stopListener = stopListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending moves before detaching so the handler does not keep paging a view that
        // is off screen.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Example: children measuring 200 and 320 px tall give an exact height of 320. Only
        // children the adapter has already created count.
        if (heightMode == MeasureSpec.AT_MOST) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // An UNSPECIFIED height lets each child report its natural height rather than a
                // parent-imposed one.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) {
                    height = h;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 停止滚动监听接口
     */
    public interface OnStopAutoScrollListener {
        public void onAutoScrollStopped();
    }

    //==========================================================
    /**
     * 静态内部类
     * 防止自动滚动引用Handler的内存泄露
     */
    private static class ScrollHandler extends Handler {
        /**
         * The weak reference lets the pager be collected while a message is still queued; a
         * cleared reference makes the message a no-op.
         */
        private final WeakReference<AutoScrollViewPager> mViewPagerRef;//防止内存泄露

        public ScrollHandler(AutoScrollViewPager viewPager) {
            mViewPagerRef = new WeakReference<>(viewPager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                AutoScrollViewPager viewPager = mViewPagerRef.get();
                if(viewPager != null){
                    // If replacing the scroller failed, scroller is null and the stock speed stays.
                    if (viewPager.scroller != null) viewPager.scroller.setDurationFactor(viewPager.autoScrollDurationFactor);
                    viewPager.scrollToNextPage();
                    if (viewPager.scroller != null) viewPager.scroller.setDurationFactor(viewPager.defaultDurationFactor);

                    // scrollToNextPage may have just cleared the flag at the last page, which ends
                    // the loop here.
                    if (viewPager.autoScrolling) {
                        viewPager.scheduleNext(viewPager.autoScrollInterval);
                    }
                }
            }
        }
    }
}
