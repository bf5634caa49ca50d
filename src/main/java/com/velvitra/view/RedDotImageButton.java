/*
 * Image button that can overlay a red dot of 5 dp radius in its top-right corner, drawn after the
 * normal content.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velvitra.utils.DisplayUtils;

public class RedDotImageButton extends LightImageButton
{

    private boolean showRedDot;
    private int dotRadius = 0;
    private Paint dotPaint = new Paint();

    public RedDotImageButton(Context context) {
        super(context);
        initDot();
    }

    public RedDotImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDot();
    }

    public RedDotImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDot();
    }

    private void initDot() {
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.RED);
        dotRadius = DisplayUtils.dpToPx(5);
    }

    public void setShowRedDot(boolean showRedDot){
        // Redraws only when the value actually changes.
        if (this.showRedDot != showRedDot) {
            this.showRedDot = showRedDot;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showRedDot) {
            // Centering at (width - r, r) makes the circle touch the top and right edges; for
            // width 100 px and r 15 px the center is (85, 15).
            canvas.drawCircle(getWidth() - dotRadius, dotRadius, dotRadius, dotPaint);
        }
    }
}
