/*
 * Shows the current progress value as pink 16sp text above the seek bar, placed roughly over the
 * thumb. The text is shown on touch down, hidden on touch up, and shown again after detaching; it
 * starts visible. Because the text is drawn before super.onDraw, the bar paints over any overlap.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.velvitra.utils.DisplayUtils;

public class BeautySeekBar extends SeekBar {
    private Paint textPaint;
    private boolean showText = true;

    public BeautySeekBar(Context context) {
        super(context);
        initPaint();
    }

    public BeautySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BeautySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFFFF5E78);
        textPaint.setTextSize(DisplayUtils.spToPx(16));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-applies the size super just measured, so the result matches plain SeekBar
        // measurement.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showText) {
            String progressText = String.valueOf(getProgress());
            float width = textPaint.measureText(progressText);
            // The product progress times drawable width is divided by max in integer arithmetic,
            // then centered and shifted 15sp. Example: progress 50, max 100 and width 600 give 300
            // - textWidth/2 + 15sp.
            float x = getProgress() * (getProgressDrawable().getBounds().width()) / getMax() - width / 2 + DisplayUtils.spToPx(15);
            // This is the text baseline, 15sp below the top of the view.
            float y = DisplayUtils.spToPx(15);
            canvas.drawText(progressText, x, y, textPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // When disabled, showText is left unchanged and false is returned, so the event is not
        // consumed.
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    showText = true;
                    break;
                case MotionEvent.ACTION_UP:
                    showText = false;
                    break;
            }
            // Redraws on every action, including moves, so a toggle of showText appears at once.
            invalidate();
            result = super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        showText = true;
    }
}
